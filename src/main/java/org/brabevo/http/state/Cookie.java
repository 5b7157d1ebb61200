package org.brabevo.http.state;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.brabevo.http.HeaderHandler;
import org.brabevo.http.util.UrlUtils;

/**
 * A Cookie.
 */
public class Cookie extends Token {
    static Logger log = Logger.getLogger("org.brabevo.http.state.Cookie");
    private String name;
    private String value;
    private Date expires;
    private Date lastUsed;
    private String domain;
    private String headerDomain;
    private boolean secure;
    private String comment = null;
    private String commentUrl = null;
    private String version = null;
    private int[] ports = new int[0];
    private boolean discard;

    /**
     * Construct a cookie with a name and a value
     *
     * @param name the name of the cookie
     * @param value the value of the cookie
     * @param expires number of minutes after which the cookie expires
     */
    public Cookie(String name, String value, int expires){
        this.name = name;
        this.value = value;
        // Minutes become milliseconds, so 30 gives now plus 1,800,000 ms. Zero or negative leaves
        // expires null, which isExpired treats as never expiring.
        if(expires>0) this.expires = new Date(System.currentTimeMillis()+(60000L * expires));
        this.lastUsed = new Date();
    }


    public Cookie(){

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public void setExpires(int maxAge){
        // maxAge is in seconds, so 3600 gives now plus 3,600,000 ms. Zero expires the cookie at
        // once.
        if(maxAge==0) { this.expires = new Date(System.currentTimeMillis()-1); return; }
        Date now = new Date();
        long expires = now.getTime()+ (maxAge*1000L);
        this.expires = new Date(expires);
    }


    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDomainFromHeader(String domain){
        // The header form is kept verbatim for toString, while domain gets a leading dot for
        // matching: "example.org" becomes ".example.org".
        headerDomain = domain;
        if(!domain.startsWith("."))domain="."+domain;
        this.domain = domain;
    }

    public String getHeaderDomain(){
        return headerDomain;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(Date lastUsed) {
        this.lastUsed = lastUsed;
    }

    /**
     * check if this cookie has expired
     * @return true if expired
     */
    public boolean isExpired(){
        //sometimes cookies are sent without an expiry date, this is taken as a non
        // expiring cookie
        if (getExpires() == null) {
            log.fine(" returing false to getExpires()");
            return false;
        }
        return getExpires().before(new Date());
    }


    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCommentUrl() {
        return commentUrl;
    }

    public void setCommentUrl(String commentUrl) {
        // One pair of surrounding quotes is stripped, and only when the value is longer than three
        // characters.
        if(commentUrl.startsWith("\"") && commentUrl.endsWith("\"") && commentUrl.length()>3) commentUrl = commentUrl.substring(1, commentUrl.length()-1);
        this.commentUrl = commentUrl;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int[] getPorts() {
        return ports;
    }

    public void setPorts(int[] ports) {
        this.ports = ports;
    }

    public void setPorts(String ports){
        if(ports.length()==0) return;

        //remove the enclosing quotes
        if(ports.startsWith("\"") && ports.endsWith("\"") && ports.length()>3) ports = ports.substring(1, ports.length()-1);

        // Unparsable entries are dropped, and duplicates keep their first position: "80,
        // 8080,80,x" gives {80, 8080}. If nothing parses, the earlier ports stay.
        String[] all = ports.split(",");
        List<Integer> ps = new ArrayList<Integer>();
        for (String s : all) {
            int next;
            try {
                next = Integer.parseInt(s.trim());
                if(!ps.contains(next)) ps.add(next);
            } catch (NumberFormatException e) {
                //ignore
            }
        }
        if(ps.size()>0) {
            this.ports = new int[ps.size()];
            for(int i=0; i<ps.size(); i++){
                this.ports[i] = ps.get(i);
            }
        }

    }


    public boolean isDiscard() {
        return discard;
    }

    public void setDiscard(boolean discard) {
        this.discard = discard;
    }

    /**
     * Set the properties of this cookie from the header string provided in the param.
     *
     * @param requestUrl the url that initiated the cookie
     * @return true if all required fields seem set
     */
    @Override
    public boolean fromString(String s, String requestUrl){
        // The first segment supplies name and value only if it contains '='. Otherwise it is used
        // up and name stays unset. The value keeps everything after the first '=', so "a=b=c"
        // gives value "b=c".
        StringTokenizer st = new StringTokenizer(s, ";");
        int count = 0;
        while(st.hasMoreTokens()){
            String next = st.nextToken();
            int delim = next.indexOf("=");
            // A segment starting with '=' has delim 0 and falls through to the flag checks.
            if(delim>0){
                String key = next.substring(0, delim).trim();
                String val = next.substring(delim+1, next.length()).trim();
                if(count==0) {
                    name = key;
                    value = val;
                } else if (key.equalsIgnoreCase("path")){
                    setScope(val);
                } else if (key.equalsIgnoreCase("expires")){
                    // Expires and Max-Age both write expires, so whichever comes later in the
                    // header wins.
                    setExpires(HeaderHandler.getHTTPDate(val));
                } else if(key.equalsIgnoreCase("Max-Age")){
                    try {
                        int secs = Integer.parseInt(val);
                        // A negative or non-numeric Max-Age leaves the expiry as it was.
                        if (secs<0) {
                            // todo negative time
                        } else { setExpires(secs); }
                    } catch (NumberFormatException e) {
                        //ignore for now.
                    }
                } else if (key.equalsIgnoreCase("domain")){
                    setDomainFromHeader(val);
                } else if (key.equalsIgnoreCase("comment")){
                    setComment(val);
                } else if (key.equalsIgnoreCase("version")) {
                    setVersion(val);
                } else if (key.equalsIgnoreCase("commentURL")) {
                    setCommentUrl(val);
                }
            } else {
                if(next.trim().equalsIgnoreCase("secure")) secure = true;
                else if(next.trim().equalsIgnoreCase("discard")) discard=true;
            }
            count++;
        }

        //if the Domain attribute not set, default it to the host url
        boolean domainMatches = true;
        // With no Domain attribute the request host is used and headerDomain stays null, so
        // toString emits no Domain.
        if(getDomain()==null){
            try {
                setDomain((new URL(requestUrl)).getHost());
            } catch (MalformedURLException e) {
                return false; //a cookie that does not hava a domain is invalid
            }
        } else {
            //a Domain attribute must domain-match the host that set the cookie,
            //otherwise it is ignored and the cookie is bound to that host only
            String host;
            try {
                host = (new URL(requestUrl)).getHost();
            } catch (MalformedURLException e) {
                headerDomain = null;
                domain = null;
                return false; //a cookie that does not have an origin is invalid
            }
            // A non-matching Domain is replaced by the bare host, which isApplicable then matches
            // only exactly. Parsing continues so the path is still defaulted before false is
            // returned.
            if(!domainMatchesHost(domain, host)){
                log.fine("cookie domain " + domain + " does not match host " + host);
                headerDomain = null;
                setDomain(host);
                domainMatches = false;
            }
        }

        //if the Path attribute not set, default it to the containing path of the resource that set it
        //from RFC2965:
        //If a cookie was received from a request-URI whose path is "/acme/ammo",
        //but no Path attribute was given, a default path of "/acme/" is
        //assumed (that is, all request-URIs whose paths start with
        //"/acme/" field-match the received cookie).  If a cookie was
        //received from a request-URI whose path is "/acme/ammo/", but no
        //Path attribute was given, default to "/acme/ammo/".
        if(getScope()==null){
            URL url;
            try {
                url = new URL(requestUrl);
                String path = url.getPath();
                int lastSlash = path.lastIndexOf("/");
                if(lastSlash>-1)setScope(path.substring(0, lastSlash+1));
                else setScope("/");
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false; //a cookie that does not have an origin is invalid
            }
        }

        //a cookie without a declared version is reported as incomplete
        if(getVersion()==null){
            // A false result here or for a replaced domain only reports an incomplete cookie; the
            // fields set above stay in place.
            return false;
        }

        if(!domainMatches){
            return false;
        }

        return true;
    }

    private static boolean domainMatchesHost(String cookieDomain, String host){
        if(host==null || host.length()==0) return false;
        // A leading dot is ignored, and a case-insensitive exact match is accepted. Any other host
        // must be enclosed by the domain.
        String d = cookieDomain.startsWith(".") ? cookieDomain.substring(1) : cookieDomain;
        if(d.length()==0) return false;
        if(d.equalsIgnoreCase(host)) return true;
        return UrlUtils.domainEncloses(d, host);
    }

    /**
     * @return the cookie represented as a header value.
     */
    @Override
    public String toString(){
        StringBuilder ret = new StringBuilder(name+"="+value);
        if(getScope()!=null) ret.append("; path=" + getScope());
        // Max-Age is the seconds left until the expiry.
        if(expires!=null) ret.append("; Max-Age=" + ((expires.getTime() - System.currentTimeMillis())/1000));
        if(headerDomain!=null) ret.append("; Domain=" + headerDomain);
        if(comment!=null) ret.append("; Comment=" + comment);
        if(commentUrl!=null) ret.append("; CommentURL=\"" + commentUrl+"\"");
        if(ports!=null && ports.length>0) {
            ret.append("; Port=\"");
            for (int i = 0; i < ports.length; i++) {
                int port = ports[i];
                ret.append(port+"");
                if(i<ports.length-1)ret.append(",");
            }
            ret.append("\"");
        }
        if(discard) ret.append("; Discard");
        if(secure) ret.append("; Secure");

        // Version is always written as 1, whatever was parsed.
        ret.append("; Version=1");

        return ret.toString();
    }


    /**
     * @return the cookie as a string that can be used in cookie headers.
     */
    @Override
    public String asToken(){
        // Only name=value, the form sent back in a request's Cookie header.
        return name+"="+value;
    }


    /**
     * check if the cookie can be sent to hostUrl
     * @param hostUrl a URL representing the host that we are talking to.
     * @return true if we can send this cookie to hostUrl.
     */
    public boolean isApplicable(String hostUrl){
        if (domain==null) return false;
        if (isExpired()) {
            log.fine("NOT GOOD. cookie is expired.");
            return false;
        }
        // Except for .local and localhost, the domain needs at least two dot-separated labels:
        // "example.org" passes, "intranet" is rejected.
        if(!domain.equalsIgnoreCase(".local") && !domain.equalsIgnoreCase("localhost")){
            String[] doms = domain.split("\\.");
            if(doms.length<2){
                log.fine("NOT GOOD. cookie domain is no good:"+domain);
                return false;
            }
        }
        URL url;
        try {
            url = new URL(hostUrl);
            log.fine(" url is:"+url);
        } catch (MalformedURLException e) {
            //return false if unparsable URL
            log.fine("NOT GOOD. bad url");
            return false;
        }

        //check ports, if specified
        int port = url.getPort();
        log.fine(" port for url:"+port);
        // Without an explicit port the protocol default is used, for example 80 for http and 443
        // for https.
        if(port==-1)port=url.getDefaultPort();
        if(port==-1) {
            log.fine("NOT GOOD. no port");
            return false;
        }
        // An empty port list allows any port.
        if(ports!=null && ports.length>0){
            boolean match = false;
            for (int i : ports) {
                if(i==port) {
                    match = true;
                    break;
                }
            }
            if(!match) {
                log.fine("NOT GOOD. no matching port");
                return false;
            }
        }

        //only apply if secure and we are dealing with HTTPS
        if(secure){
            if(!url.getProtocol().equalsIgnoreCase("https")) return false;
        }

        String host = url.getHost();
        //check the domain
        // Without a leading dot the host must equal the domain, so localhost applies to localhost
        // only. With one, the remainder must enclose the host, as .local encloses hosts under local.
        if(!domain.startsWith(".")){
            return domain.equalsIgnoreCase(host);
        }
        return UrlUtils.domainEncloses(domain.substring(1, domain.length()), host);
    }

    @Override
    public boolean equals( Object o ) {
        // Compares every field including lastUsed, plus Token state through super.equals.
        // headerDomain is not part of equality.
        if ( this == o ) return true;
        if ( !( o instanceof Cookie ) ) return false;
        if ( !super.equals( o ) ) return false;

        Cookie cookie = (Cookie) o;

        if ( discard != cookie.discard ) return false;
        if ( secure != cookie.secure ) return false;
        if ( comment != null ? !comment.equals( cookie.comment ) : cookie.comment != null ) return false;
        if ( commentUrl != null ? !commentUrl.equals( cookie.commentUrl ) : cookie.commentUrl != null ) return false;
        if ( domain != null ? !domain.equals( cookie.domain ) : cookie.domain != null ) return false;
        if ( expires != null ? !expires.equals( cookie.expires ) : cookie.expires != null ) return false;
        if ( lastUsed != null ? !lastUsed.equals( cookie.lastUsed ) : cookie.lastUsed != null ) return false;
        if ( name != null ? !name.equals( cookie.name ) : cookie.name != null ) return false;
        if ( !Arrays.equals( ports, cookie.ports ) ) return false;
        if ( value != null ? !value.equals( cookie.value ) : cookie.value != null ) return false;
        if ( version != null ? !version.equals( cookie.version ) : cookie.version != null ) return false;

        return true;
    }

    @Override
    public int hashCode(){
        // Uses the same fields as equals so that equal cookies hash alike; change both together.
        int result = super.hashCode();
        result = 31 * result + ( name != null ? name.hashCode() : 0 );
        result = 31 * result + ( value != null ? value.hashCode() : 0 );
        result = 31 * result + ( expires != null ? expires.hashCode() : 0 );
        result = 31 * result + ( lastUsed != null ? lastUsed.hashCode() : 0 );
        result = 31 * result + ( domain != null ? domain.hashCode() : 0 );
        result = 31 * result + ( secure ? 1 : 0 );
        result = 31 * result + ( comment != null ? comment.hashCode() : 0 );
        result = 31 * result + ( commentUrl != null ? commentUrl.hashCode() : 0 );
        result = 31 * result + ( version != null ? version.hashCode() : 0 );
        result = 31 * result + ( ports != null ? Arrays.hashCode( ports ) : 0 );
        result = 31 * result + ( discard ? 1 : 0 );
        return result;
    }
}
