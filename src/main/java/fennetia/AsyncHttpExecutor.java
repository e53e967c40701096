/*
 * Sends fire-and-forget GET requests on a shared thread pool: the caller returns at once, and each
 * response is only logged and drained, never returned.
 */
package fennetia;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * CTA/VTA links..
 */
public class AsyncHttpExecutor {

    /**
     * A cached pool reuses idle threads and creates new ones as needed, so pending requests run
     * concurrently.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void hitGetUrlAsync(String url) {
		
    	// Null, blank and "NA" (in any case) URLs send nothing.
    	if (url == null || 
    		url.trim().isEmpty() || 
    	    "NA".equalsIgnoreCase(url.trim())){
    		System.out.println("VTA/CTA None");
    		return; // skip
    	}

        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL target = new URL(url);
                connection = (HttpURLConnection) target.openConnection();
                connection.setRequestMethod("GET");
                // Connect and read each time out after 10 seconds; a timeout lands in the outer
                // catch and is only printed.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setInstanceFollowRedirects(true);

                int responseCode = connection.getResponseCode();
                System.out.println("VTA/CTA Response: " + responseCode);
                System.out.println("VTA/CTA LNK:"+url);
                
                // Open the input stream to complete the request
                try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream())) {
                } catch (Exception ignore) {
                    // Some APIs may not respond with content — just ignore
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }
}
