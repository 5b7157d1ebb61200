/*
 * Applies HTTP Basic authentication and cookie-based session state on both sides of an exchange,
 * using the peer's state store as the shared record. On incoming requests, processIn looks up the
 * authentication paths that cover the request path and drops those already covered by a known
 * cookie. For each remaining path it either validates the Authorization headers and creates a new
 * cookie-backed state, or answers 401 with a Basic challenge. On outgoing requests, processOut
 * attaches stored cookies and, when preemptive authentication is asked for, Basic credentials.
 * processResponse records Set-Cookie and Set-Cookie2 headers as client states and answers a
 * matching 401 challenge once, by adding credentials and flagging the context for resend.
 */
package org.brabevo.http.processors;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.brabevo.http.HeaderHandler;
import org.brabevo.http.HttpPeer;
import org.brabevo.http.RequestContext;
import org.brabevo.http.RequestProcessException;
import org.brabevo.http.state.Authentication;
import org.brabevo.http.state.Cookie;
import org.brabevo.http.state.State;
import org.brabevo.http.state.UserPasswordAuthentication;
import org.brabevo.http.util.Base64;
import org.brabevo.http.util.UrlUtils;

/**
 * This request processor handles the http authentication that is done through 
 * the use of 401 status codes or by cookie headers. The end-user does not need 
 * to modify anything in the default implementation.
 *
 */
public class AuthRequestProcessor extends RequestProcessor {

    /**
     * peer for which to check cookie header stuff.
     */
    private HttpPeer peer;

    /**
     * Constructor sets the peer to get the statestore from.
     *
     * @param peer peer constructed
     */
    public AuthRequestProcessor(HttpPeer peer) {
        this.peer = peer;
    }

    /**
     * Drops from paths each authentication path that is already covered by a state found for a
     * Cookie header value. A cookie value with no stored state sets 400, but the loop keeps
     * checking the other values. A null cookie list returns paths untouched.
     */
    private List<String> processCookies(List<String> cookieVals, List<String> paths, RequestContext context) {
        if (cookieVals == null) {
            return paths;
        }
        for (String cookieVal : cookieVals) {
            State state = peer.getStateStore().getState(cookieVal);

            if (state == null) {
                context.setResponseCode(400);

            } else {
                for (String path : paths) {
                    if (path.equalsIgnoreCase(state.getAuthentication().getPath())) {
                        // The removal inside the for-each is followed at once by break, so the
                        // iterator never advances after the list changes. At most one path is
                        // removed per cookie.
                        paths.remove(path);
                        break;
                    }
                }
            }
        }
        return paths;
    }

    /**
     * With no Authorization header, every remaining path is challenged. Otherwise each header is
     * decoded, and the first path it validates against in the state store is recorded. A header
     * that cannot be decoded ends processing with 400 before any state or challenge is produced.
     */
    private void processAuths(List<String> paths, RequestContext context) {
        List<String> authInfos = context.getRequestHeaders("Authorization");
        if (authInfos == null) {
            context.setResponseCode(401);
            for (String realm : paths) {
                createChallenge(realm, context);
            }


        } else {
            Map<String, Authentication> authedPaths = new HashMap<String, Authentication>();
            for (String authInfo : authInfos) {
                Authentication a = getAuthInfo(authInfo);

                if (a == null) {
                    context.setResponseCode(400); // bad request
                    return;
                }
                for (String path : paths) {
                    // The same Authentication object is pointed at each candidate path in turn, so
                    // once a path validates, the object stored in authedPaths carries that path.
                    a.setPath(path);
                    if (peer.getStateStore().isValid(a)) {

                        authedPaths.put(path, a);
                        break;
                    }
                }

            }
            // Paths with a validated credential get a session cookie and the rest are challenged,
            // so one request can produce both Set-Cookie2 headers and a 401.
            for (String realm : paths) {
                Authentication a = authedPaths.get(realm);
                if (a != null) {
                    createState(a, realm, context);
                } else {
                    createChallenge(realm, context);
                }
            }
        }
    }

    /**
     * Opens a session. A random UUID cookie scoped to the realm is sent as Set-Cookie2, attached
     * to the context, and registered in the state store keyed by the cookie's token form.
     */
    protected void createState(Authentication a, String realm, RequestContext context) {
        Cookie c = new Cookie("HTTPEER", UUID.randomUUID().toString(), 0);
        c.setScope(realm);
        State state = new State();
        state.setToken(c);
        state.setAuthentication(a);
        state.setAuthenticated(true);
        context.addState(state);
        context.addResponseHeader("Set-Cookie2", c.toString());
        peer.getStateStore().addState(c.asToken(), state);
    }

    protected void createChallenge(String realm, RequestContext context) {
        log.fine(" ENTER");

        context.addResponseHeader("WWW-Authenticate", "Basic Realm=\"" + realm + "\"");
        context.setResponseCode(401);
    }

    /**
     * Parses a Basic Authorization value. The scheme is found case-insensitively and the first six
     * characters are cut off. The Base64 payload is then decoded and split at its first colon, so
     * a decoded u1:a:b gives user u1 and password a:b. Returns null when the scheme or the colon
     * is absent; the returned authentication has an empty path for the caller to set.
     */
    protected Authentication getAuthInfo(String authInfo) {

        String basic = "basic ";
        int val = authInfo.toLowerCase().indexOf(basic);
        if (val != -1) {
            authInfo = authInfo.substring(basic.length()).trim();
            String auth = new String(Base64.decode(authInfo));
            int colon = auth.indexOf(":");
            if (colon > -1) {
                String user = auth.substring(0, colon);
                String pass = auth.substring(colon + 1, auth.length());
                log.fine(" user entered username=" + user);
                return new UserPasswordAuthentication(user, pass, "");
            }
        }
        return null;

    }

    @Override
    public void processIn(RequestContext requestContext)
            throws RequestProcessException {
        // A code already set to an error by an earlier processor leaves the request untouched.
        if (!this.responseCodeIsGood(requestContext)) {
            return;
        }

        String path = requestContext.getRequestPath();
        List<String> cookieVals = requestContext.getRequestHeaders("Cookie");

        List<String> paths = peer.getStateStore().getAuthenticationPaths(path);
        if (paths != null && paths.size() > 0) {

            // Cookies are checked first so that a path already covered by a session is not
            // challenged again.
            paths = this.processCookies(cookieVals, paths, requestContext);
            if (paths.size() > 0) {
                processAuths(paths, requestContext);
            }
        }
    }

    /**
     * Outgoing method adds cookies to request header and adds any 401
     * authentication data requested by server for a certain path.
     *
     * @param requestContext
     * @throws org.brabevo.http.RequestProcessException
     */
    @Override
    public void processOut(RequestContext requestContext)
            throws RequestProcessException {
        String endpoint = requestContext.getRequestEndpoint();
        List<State> states = peer.getStateStore().getClientStatesForEndpoint(endpoint);
        if (states == null || states.size() == 0) {
            log.info(" no states defined for:" + requestContext.getRequestEndpoint());
            return;

        }
        for (State state : states) {
            log.info(" got next state for endpoint:" + endpoint);
            if (state.getToken() != null && state.getToken() instanceof Cookie) {

                Cookie c = (Cookie) state.getToken();
                log.fine(" found state with cookie:" + c.toString());
                // A stored cookie that no longer applies to this endpoint is discarded and its
                // state marked unauthenticated. This lets the preemptive block below send
                // credentials again in the same pass.
                if (!c.isApplicable(endpoint)) {
                    state.setToken(null);
                    state.setAuthenticated(false);
                } else {
                    requestContext.addRequestHeader("Cookie", state.getToken().asToken());
                    requestContext.addState(state);
                }
                log.fine(" added cookie header");
            }

            Authentication auth = state.getAuthentication();
            // Credentials go out before any challenge only when the context asks for preemptive
            // authentication and the state is not yet authenticated; the state is then marked
            // pending.
            if (auth != null && !state.isAuthenticated()
                    && requestContext.isPreemptiveAuthenticate()
                    && auth instanceof UserPasswordAuthentication) {

                UserPasswordAuthentication upa = (UserPasswordAuthentication) auth;
                String encoded = Base64.encode((upa.getUserName() + ":" + upa.getPassword()).
                        getBytes());
                requestContext.addRequestHeader("Authorization", "Basic " + encoded);
                state.setPendingAuthentication(true);
                log.info(" added auth headers for " + upa.getUserName());
            }
        }
    }

    /**
     * Matches each Set-Cookie value against the known client states. A parsable cookie that
     * applies to the request endpoint becomes the token of every state with an authentication
     * whose path and the cookie scope pass UrlUtils.isSubPath, and those states are marked
     * authenticated. A cookie that matches no state is kept as a new client state for the
     * endpoint. Cookies that cannot be parsed or do not apply are skipped.
     */
    protected void processSetCookie(List<String> cookies, List<State> given, RequestContext context) {
        // Copying into a fresh list lets the matching loop below run over an empty list when no
        // states are given.
        List<State> states = new ArrayList<State>();
        if (given != null) {
            for (State state : given) {
                states.add(state);
            }
        }

        for (String cookie : cookies) {
            log.fine(" received set cookie header");
            Cookie c = new Cookie();
            boolean good = c.fromString(cookie, context.getRequestEndpoint());
            if (good) {
                if (!c.isApplicable(context.getRequestEndpoint())) {
                    continue;
                } else {
                    log.fine(" cookie is good.");
                }
            } else {
                continue;
            }

            // get the path portion of the cookie scope and compare to each 
            // state.
            String scope = c.getScope();
            boolean foundState = false;

            log.fine(" about to loop through states...");

            for (State state : states) {
                if (state.getAuthentication() != null) {
                    log.fine(" state authentication is not null");
                    final String path = UrlUtils.getPath(state.getAuthentication().getPath());
                    log.fine(" authetication path:" + path);
                    log.fine(" cookie scope:" + scope);
                    if (path != null && UrlUtils.isSubPath(scope, path)) {
                        log.fine(" path matches cookie scope of:" + scope);
                        state.setToken(c);
                        state.setAuthenticated(true);
                        foundState = true;
                        context.addState(state);
                    }
                }
            }
            if (!foundState) {
                State state = new State();
                state.setToken(c);
                context.addState(state);
                peer.getStateStore().addClientState(context.getRequestEndpoint(), state);

            }

        }
    }

    protected String getPathFromEndpoint(String endpoint) {
        try {
            URL url = new URL(endpoint);
            return url.getPath();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Extracts the realm from a Basic challenge. The whole header is lowercased, the scheme is cut
     * off, and the text after the first '=' is taken with its quotes removed. For Basic
     * realm="/Secure" this yields /secure, since the case is lost. Returns null for other schemes,
     * or when '=' is missing or is the last character.
     */
    protected String getBasicAuthRealm(String authHeader) {

        String basic = "basic ";
        authHeader = authHeader.toLowerCase();
        int idx = authHeader.indexOf(basic);
        if (idx != -1) {
            authHeader = authHeader.substring(basic.length()).trim();
            int eq = authHeader.indexOf("=");
            if (eq == -1 || eq >= authHeader.length() - 1) {
                return null;
            }
            String realm = authHeader.substring(eq + 1, authHeader.length());
            if (HeaderHandler.isQuoted(realm)) {
                realm = HeaderHandler.stripQuotes(realm);

            }
            return realm;

        }
        return null;
    }

    @Override
    public void processResponse(RequestContext requestContext)
            throws RequestProcessException {
        // These client states serve both the Set-Cookie matching and the challenge answering
        // below.
        List<State> states = peer.getStateStore().
                getClientStatesForEndpoint(requestContext.getRequestEndpoint());

        List<String> cookies = requestContext.getResponseHeaders("Set-Cookie");
        List<String> cookies2 = requestContext.getResponseHeaders("Set-Cookie2");
        // From here on cookies is never null, so the check below only tests for an empty list.
        if (cookies == null) {
            cookies = new ArrayList<String>();
        }
        if (cookies2 != null) {
            cookies.addAll(cookies2);
        }
        if (cookies != null && cookies.size() > 0) {
            processSetCookie(cookies, states, requestContext);
        }

        List<String> challenges = requestContext.getResponseHeaders("WWW-Authenticate");
        int status = requestContext.getResponseCode();
        if (challenges != null && states != null
                && challenges.size() > 0 && status == 401) {
            // Only one retry per context: if credentials were already sent in answer to a
            // challenge, a further 401 is left as the outcome.
            if (requestContext.isAttemptedAuth()) {
                log.fine(" already requested authentication Will not try again...");
                return;
            }
            requestContext.setAuthenticationChallenge(true);
            // check the challenges against the known states ...
            for (String challenge : challenges) {
                String realm = getBasicAuthRealm(challenge);
                log.fine(" challenge realm:" + realm);
                if (realm != null) {
                    for (State state : states) {
                        Authentication auth = state.getAuthentication();

                        if (auth != null && !state.isAuthenticated() && auth instanceof UserPasswordAuthentication) {

                            // test to see if the realm matches the path
                            String path = getPathFromEndpoint(auth.getPath());
                            log.info(" got path for endpoint:" + path);
                            // Only states that are not yet authenticated get credentials, and only
                            // when the path taken from their stored endpoint URL passes
                            // UrlUtils.isSubPath against the challenge realm.
                            if (UrlUtils.isSubPath(realm, path)) {
                                log.info(path + " is a subpath of " + realm);
                                // we have an authentication challenge
                                UserPasswordAuthentication upa = (UserPasswordAuthentication) auth;
                                String encoded = Base64.encode((upa.getUserName() + ":" + upa.getPassword()).
                                        getBytes());
                                requestContext.addRequestHeader("Authorization", "Basic " + encoded);
                                state.setPendingAuthentication(true);

                                // The context is flagged for resend with the Authorization header
                                // added and the code reset to 200. The attempted-auth flag makes
                                // the check above return early at the next 401 on this context.
                                requestContext.setResend(true);
                                requestContext.setAttemptedAuth(true);
                                requestContext.setResponseCode(200);
                            }
                        }
                    }
                }
            }
        }
    }
}
