// Stand-in for the maker's genericlib.GenericLib (not served): the global object whose zone lists the
// login page fills from the zones reply (tlv 210).
package genericlib;

import java.util.List;

public class GenericLib {
    public GlbObj glbObj = new GlbObj();

    public static class GlbObj {
        public List zid_lst, name_lst, url_lst, date_lst;
    }
}
