/*
 * Stand-in for the Auth0 sign-in service (tenant) used by the app's sign-in, token refresh
 * and sign-out through the Auth0 Android SDK. A small HTTPS server on 127.0.0.1 that signs in
 * one fixed user (no login form), issues RS256 tokens and serves /authorize, /oauth/token,
 * /.well-known/jwks.json, /userinfo and /v2/logout.
 *
 * Usage: java signin.SignInServer <keystore.p12> <storepass> <clientId> <userName> <email>
 *            <tokenLifetimeSeconds> [port, default 8443]
 * Prints "listening <port>" once ready and runs until killed.
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SignInServer {
  /** What an authorization code or refresh token stands for. */
  private record Grant(String challenge, String nonce, String audience, String scope,
      String redirectUri) {}

  private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
  private static final SecureRandom RANDOM = new SecureRandom();
  /** One "key": value member of a flat JSON object and the separator after it. */
  private static final Pattern MEMBER = Pattern.compile("\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"\\s*:\\s*"
      + "(\"(?:[^\"\\\\]++|\\\\.)*+\"|[-+.\\w]+)\\s*([,}])");
  private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

  private final String clientId;
  private final String userName;
  private final String email;
  private final long lifetime;
  private final String issuer;
  private final KeyPair keys;
  private final String kid = random(8);
  private final Map<String, Grant> codes = new ConcurrentHashMap<>();
  private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

  private SignInServer(String clientId, String userName, String email, long lifetime,
      int port) throws Exception {
    this.clientId = clientId;
    this.userName = userName;
    this.email = email;
    this.lifetime = lifetime;
    this.issuer = "https://localhost:" + port + "/";
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    this.keys = generator.generateKeyPair();
  }

  /**
   * Starts the server in its own process, as the tests and the launcher do, trusting the same
   * key store as this JVM, and waits until it listens.
   */
  public static Process launch(String clientId, String userName, String email, long lifetime)
      throws Exception {
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), SignInServer.class.getName(),
        System.getProperty("javax.net.ssl.trustStore"),
        System.getProperty("javax.net.ssl.trustStorePassword"), clientId, userName, email,
        Long.toString(lifetime)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    String line = new java.io.BufferedReader(new java.io.InputStreamReader(
        process.getInputStream(), StandardCharsets.UTF_8)).readLine();
    if (line == null || !line.startsWith("listening")) {
      process.destroy();
      throw new IllegalStateException("The sign-in stand-in did not start");
    }
    return process;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 6) {
      System.err.println("usage: SignInServer <keystore.p12> <storepass> <clientId> <userName>"
          + " <email> <tokenLifetimeSeconds> [port]");
      System.exit(2);
    }
    int port = args.length > 6 ? Integer.parseInt(args[6]) : 8443;
    HttpsServer server = HttpsServer.create(
        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls(args[0], args[1].toCharArray())));
    port = server.getAddress().getPort();
    SignInServer signIn = new SignInServer(args[2], args[3], args[4], Long.parseLong(args[5]),
        port);
    server.createContext("/", signIn::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("listening " + port);
    System.out.flush();
  }

  /** TLS context serving the keystore's first key entry. */
  private static SSLContext tls(String path, char[] pass) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(path)) {
      store.load(in, pass);
    }
    String alias = null;
    for (String a : Collections.list(store.aliases())) {
      alias = alias == null && store.isKeyEntry(a) ? a : alias;
    }
    if (alias == null) {
      throw new IllegalArgumentException("no key entry in " + path);
    }
    KeyStore one = KeyStore.getInstance("PKCS12");
    one.load(null, null);
    one.setKeyEntry(alias, store.getKey(alias, pass), pass, store.getCertificateChain(alias));
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(one, pass);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    return context;
  }

  private void handle(HttpExchange ex) {
    try {
      String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
      switch (route) {
        case "GET /authorize" -> authorize(ex, parseForm(ex.getRequestURI().getRawQuery()));
        case "POST /oauth/token" -> token(ex);
        case "GET /.well-known/jwks.json" -> jwks(ex);
        case "GET /userinfo" -> userInfo(ex);
        case "GET /v2/logout" -> logout(ex, parseForm(ex.getRequestURI().getRawQuery()));
        default -> error(ex, 404, "not_found", route);
      }
    } catch (IllegalArgumentException e) {
      // Malformed query, form or JSON body.
      tryError(ex, 400, "invalid_request", e.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
      tryError(ex, 500, "server_error", String.valueOf(e));
    } finally {
      ex.close();
    }
  }

  private static void tryError(HttpExchange ex, int status, String error, String description) {
    try {
      error(ex, status, error, description);
    } catch (Exception ignored) {
      // Response already started or connection gone.
    }
  }

  private void authorize(HttpExchange ex, Map<String, String> q) throws Exception {
    String redirectUri = q.get("redirect_uri");
    // Only the client id is checked. Auth0 also rejects a redirect_uri that is not among the
    // application's allowed callback URLs.
    if (!clientId.equals(q.get("client_id"))) {
      error(ex, 400, "invalid_request", "unknown client_id");
    } else if (redirectUri == null || q.get("code_challenge") == null
        || !"S256".equals(q.get("code_challenge_method"))) {
      error(ex, 400, "invalid_request", "redirect_uri and an S256 code_challenge are required");
    } else {
      // A code is issued at once for the one configured user. Auth0 first shows its login page and
      // signs in whoever authenticates there.
      String code = random(32);
      codes.put(code, new Grant(q.get("code_challenge"), q.get("nonce"), q.get("audience"),
          q.getOrDefault("scope", "openid"), redirectUri));
      String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + enc(code)
          + (q.containsKey("state") ? "&state=" + enc(q.get("state")) : "");
      redirect(ex, location);
    }
  }

  private void token(HttpExchange ex) throws Exception {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    Map<String, String> p = type != null && type.toLowerCase().startsWith("application/json")
        ? parseJson(body) : parseForm(body);
    String grantType = String.valueOf(p.get("grant_type"));
    if (!grantType.equals("authorization_code") && !grantType.equals("refresh_token")) {
      error(ex, 400, "unsupported_grant_type", grantType);
      return;
    }
    if (!clientId.equals(p.get("client_id"))) {
      error(ex, 403, "invalid_grant", "unknown client_id");
      return;
    }
    if (grantType.equals("refresh_token")) {
      String refreshToken = p.get("refresh_token");
      Grant grant = refreshToken == null ? null : refreshTokens.get(refreshToken);
      if (grant == null) {
        error(ex, 403, "invalid_grant", "unknown refresh_token");
      } else {
        // Sends the same refresh token back. Auth0 either leaves the refresh token out of this
        // answer or, with rotation on, issues a new one.
        issue(ex, grant, null, refreshToken);
      }
      return;
    }
    String code = p.get("code");
    Grant grant = code == null ? null : codes.remove(code);
    if (grant == null) {
      error(ex, 403, "invalid_grant", "invalid or used authorization code");
    } else if (!grant.redirectUri().equals(p.get("redirect_uri"))) {
      error(ex, 403, "invalid_grant", "redirect_uri does not match");
    } else if (p.get("code_verifier") == null || !grant.challenge().equals(B64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(
            p.get("code_verifier").getBytes(StandardCharsets.US_ASCII))))) {
      error(ex, 403, "invalid_grant", "code_verifier does not match code_challenge");
    } else {
      String refreshToken = random(32);
      refreshTokens.put(refreshToken, grant);
      issue(ex, grant, grant.nonce(), refreshToken);
    }
  }

  /** Answers a token request with fresh access and id tokens. */
  private void issue(HttpExchange ex, Grant grant, String nonce, String refreshToken)
      throws Exception {
    long now = System.currentTimeMillis() / 1000;
    String sub = "stand-in|" + userName;
    // Without an audience, Auth0 issues an opaque access token. Here the access token is always a
    // signed JWT whose aud is the userinfo URL.
    String audience = grant.audience() != null && !grant.audience().isEmpty()
        ? grant.audience() : issuer + "userinfo";
    String accessToken = sign(json("iss", issuer, "sub", sub, "aud", audience, "iat", now,
        "exp", now + lifetime, "scope", grant.scope()));
    String idClaims = json("iss", issuer, "aud", clientId, "sub", sub, "name", userName,
        "email", email, "iat", now, "exp", now + lifetime);
    if (nonce != null && !nonce.isEmpty()) {
      idClaims = idClaims.substring(0, idClaims.length() - 1) + ",\"nonce\":" + quote(nonce) + "}";
    }
    send(ex, 200, json("access_token", accessToken, "id_token", sign(idClaims),
        "refresh_token", refreshToken, "expires_in", lifetime, "token_type", "Bearer",
        "scope", grant.scope()));
  }

  private void jwks(HttpExchange ex) throws Exception {
    RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
    String key = json("kty", "RSA", "alg", "RS256", "use", "sig", "kid", kid,
        "n", unsigned(pub.getModulus()), "e", unsigned(pub.getPublicExponent()));
    send(ex, 200, "{\"keys\":[" + key + "]}");
  }

  private void userInfo(HttpExchange ex) throws Exception {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    Map<String, String> claims = null;
    if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
      claims = verify(auth.substring(7).trim());
    }
    if (claims == null) {
      ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
      error(ex, 401, "invalid_token", "invalid access token");
    } else {
      send(ex, 200, json("sub", claims.get("sub"), "name", userName, "email", email));
    }
  }

  private void logout(HttpExchange ex, Map<String, String> q) throws Exception {
    // Any returnTo is followed, and no session is ended. Auth0 ends the session and accepts only
    // returnTo URLs on the allowed logout list.
    if (!clientId.equals(q.get("client_id")) || q.get("returnTo") == null) {
      error(ex, 400, "invalid_request", "client_id and returnTo are required");
    } else {
      redirect(ex, q.get("returnTo"));
    }
  }

  private static void error(HttpExchange ex, int status, String error, String description)
      throws Exception {
    send(ex, status, json("error", error, "error_description", description));
  }

  // --- JWT ---

  private String sign(String claims) throws Exception {
    String header = json("alg", "RS256", "typ", "JWT", "kid", kid);
    String input = b64(header) + "." + b64(claims);
    Signature rsa = Signature.getInstance("SHA256withRSA");
    rsa.initSign(keys.getPrivate());
    rsa.update(input.getBytes(StandardCharsets.US_ASCII));
    return input + "." + B64.encodeToString(rsa.sign());
  }

  /** Claims of a token this server signed, issued and not yet expired; otherwise null. */
  private Map<String, String> verify(String jwt) {
    try {
      String[] parts = jwt.split("\\.", -1);
      if (parts.length != 3) {
        return null;
      }
      Signature rsa = Signature.getInstance("SHA256withRSA");
      rsa.initVerify(keys.getPublic());
      rsa.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
      if (!rsa.verify(Base64.getUrlDecoder().decode(parts[2]))) {
        return null;
      }
      Map<String, String> claims = parseJson(
          new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
      boolean live = Long.parseLong(claims.get("exp")) > System.currentTimeMillis() / 1000;
      return live && issuer.equals(claims.get("iss")) ? claims : null;
    } catch (Exception e) {
      return null;
    }
  }

  // --- Helpers ---

  private static String b64(String s) {
    return B64.encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  private static String unsigned(BigInteger n) {
    byte[] bytes = n.toByteArray();
    int skip = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
    return B64.encodeToString(Arrays.copyOfRange(bytes, skip, bytes.length));
  }

  private static String random(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    return B64.encodeToString(b);
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static void redirect(HttpExchange ex, String location) throws Exception {
    ex.getResponseHeaders().set("Location", location);
    ex.sendResponseHeaders(302, -1);
  }

  private static void send(HttpExchange ex, int status, String json) throws Exception {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, body.length);
    ex.getResponseBody().write(body);
  }

  private static Map<String, String> parseForm(String s) {
    Map<String, String> map = new LinkedHashMap<>();
    if (s != null && !s.isEmpty()) {
      for (String pair : s.split("&")) {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
            URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return map;
  }

  /** A JSON object from key/value pairs; numbers stay bare, everything else is a string. */
  private static String json(Object... kv) {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < kv.length; i += 2) {
      sb.append(i == 0 ? "" : ",").append(quote((String) kv[i])).append(':');
      Object value = kv[i + 1];
      sb.append(value instanceof Number ? value.toString() : quote(String.valueOf(value)));
    }
    return sb.append('}').toString();
  }

  private static String quote(String s) {
    StringBuilder sb = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      switch (c) {
        case '"' -> sb.append("\\\"");
        case '\\' -> sb.append("\\\\");
        default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      }
    }
    return sb.append('"').toString();
  }

  /** Parses a flat JSON object of string, number, boolean or null values (all as text). */
  private static Map<String, String> parseJson(String s) {
    Map<String, String> map = new LinkedHashMap<>();
    String t = s.strip();
    if (!t.startsWith("{")) {
      throw new IllegalArgumentException("not a JSON object");
    }
    Matcher m = MEMBER.matcher(t).region(1, t.length());
    if (t.replaceAll("\\s", "").equals("{}")) {
      return map;
    }
    for (String sep = ","; sep.equals(","); m.region(m.end(), t.length())) {
      if (!m.lookingAt()) {
        throw new IllegalArgumentException("bad JSON at offset " + m.regionStart());
      }
      String raw = m.group(2);
      map.put(unescape(m.group(1)), raw.startsWith("\"")
          ? unescape(raw.substring(1, raw.length() - 1)) : raw.equals("null") ? null : raw);
      sep = m.group(3);
    }
    if (m.regionStart() != t.length()) {
      throw new IllegalArgumentException("trailing JSON text");
    }
    return map;
  }

  private static String unescape(String s) {
    return ESCAPE.matcher(s).replaceAll(m -> {
      String e = m.group(1);
      String c = switch (e) {
        case "b" -> "\b";
        case "f" -> "\f";
        case "n" -> "\n";
        case "r" -> "\r";
        case "t" -> "\t";
        default -> e.length() == 1 ? e
            : String.valueOf((char) Integer.parseInt(e.substring(1), 16));
      };
      return Matcher.quoteReplacement(c);
    });
  }
}
