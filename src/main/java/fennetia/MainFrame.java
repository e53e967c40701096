/*
 * Placeholder whose setVisible throws UnsupportedOperationException on every call.
 */
package fennetia;

public class MainFrame {

	 void setVisible(boolean b) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	  
}
