/*
 * Mutable holder of one item's fields, such as URL, cache path, brand name, play durations and
 * played or removed flags, with inline defaults; pfid is static and shared by every instance.
 */
package fennetia;

public class adObj
{
	public static String pfid="-1";
        public String cache_path="";
        public String url="";
        public String mBrandName="Ad";
        public long play_duration=0;
        public boolean played=false;
	    public boolean removed=false;
        public String slat="";
        public String slng="";
        public String adv_Link="";
        public long orig_dur=0;
        public String callNo="";
        public String ismute="1";
        public String vta="NA";
        public String islogo="0";
        public String szmode="0";
       public long max_hits=0;
	
}
