import org.brabevo.http.HttpPeer;
import org.brabevo.http.RequestContext;
import org.brabevo.http.Resource;
import org.brabevo.http.Response;
import org.brabevo.streamable.StreamableData;
import org.brabevo.streamable.StreamableString;

/**
 * Serves a text under /hello and fetches it with the same peer.
 * Run after the build: java -cp target/classes examples/Hello.java
 */
public class Hello {
    public static void main(String[] args) throws Exception {
        HttpPeer peer = new HttpPeer();
        // Port 0 lets the system pick a free port, so the request URL is built from getEndpoint
        // rather than from a fixed number.
        peer.setPort(0);
        peer.open();
        Resource hello = new Resource("hello", new StreamableString("hello world\n", "text/plain"));
        peer.addTarget(hello);

        Response r = peer.get(new RequestContext(peer.getEndpoint() + "/hello"));
        System.out.println(r.getContext().getResponseCode());
        // The cast expects the received body to be held in memory; the bytes are decoded with the
        // platform's default charset.
        System.out.print(new String(((StreamableData) r.getResource().getStreamable()).getData()));

        peer.removeTarget(hello);
        peer.close();
        // the peer's request threads do not end by themselves
        System.exit(0);
    }
}
