/*
 * Stand-in for a Conjur server, for tries and tests only: an HTTPS server on port 443 for
 * secrets.example (key store stubs/secrets.example.p12) that answers the client's login,
 * authenticate and variable requests from its own logins and variables. It issues API keys and
 * tokens itself and checks each one. From the command line it reads stubs/conjur.properties.
 */
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ConjurStandIn {
    private static final char[] KEY_STORE_PASSWORD = 'changeit'.chars

    private final Map<String, String> passwords
    private final Map<String, String> variables
    private final Map<String, String> loginsByApiKey = [:]
    private final Set<String> tokens = []
    private HttpsServer server
    int loginRequests

    ConjurStandIn(Map<String, String> passwords, Map<String, String> variables) {
        this.passwords = passwords
        this.variables = variables
    }

    // Each line of the file is login.NAME=password or variable.ID=value.
    static void main(String[] args) {
        def properties = new Properties()
        new File(args[0]).withInputStream { properties.load(it) }
        def valuesUnder = { String prefix ->
            properties.findAll { it.key.startsWith(prefix) }.collectEntries { [it.key - prefix, it.value] }
        }
        new ConjurStandIn(valuesUnder('login.'), valuesUnder('variable.')).start()
    }

    ConjurStandIn start() {
        def keyStore = KeyStore.getInstance('PKCS12')
        new File('stubs/secrets.example.p12').withInputStream { keyStore.load(it, KEY_STORE_PASSWORD) }
        def keyManagerFactory = KeyManagerFactory.getInstance('SunX509')
        keyManagerFactory.init(keyStore, KEY_STORE_PASSWORD)
        def sslContext = SSLContext.getInstance('TLS')
        sslContext.init(keyManagerFactory.keyManagers, null, null)

        server = HttpsServer.create(new InetSocketAddress(443), 0)
        server.httpsConfigurator = new HttpsConfigurator(sslContext)
        server.createContext('/') { HttpExchange exchange ->
            def (status, body) = answer("${exchange.requestMethod} ${exchange.requestURI.rawPath}",
                    exchange.requestHeaders.getFirst('Authorization') ?: '', exchange.requestBody.text)
            def bytes = body.bytes
            exchange.sendResponseHeaders(status, bytes.length ?: -1)
            exchange.responseBody.withCloseable { it.write(bytes) }
        }
        server.start()
        this
    }

    void stop() {
        server.stop(0)
    }

    private List answer(String request, String authorization, String body) {
        // Only account prod is served here, and each successful login issues a new random API key,
        // unlike Conjur, which returns the user's stored key.
        if (request == 'GET /authn/prod/login') {
            loginRequests++
            def credentials = new String(authorization.replaceFirst('^Basic ', '').decodeBase64()).split(':', 2)
            if (credentials.length < 2 || passwords[credentials[0]] != credentials[1]) {
                return [401, '']
            }
            def apiKey = UUID.randomUUID().toString()
            loginsByApiKey[apiKey] = credentials[0]
            return [200, apiKey]
        }
        def authenticate = request =~ '^POST /authn/prod/([^/]+)/authenticate$'
        if (authenticate) {
            def login = URLDecoder.decode(authenticate[0][1], 'UTF-8')
            if (loginsByApiKey[body] != login) {
                return [401, '']
            }
            def encode = { String text -> text.bytes.encodeBase64().toString() }
            def payload = new Gson().toJson([sub: login, iat: System.currentTimeMillis().intdiv(1000)])
            // This token is unsigned, with alg none and a random signature, and it never expires,
            // unlike the signed tokens from Conjur, which expire after a few minutes.
            def token = new Gson().toJson([protected: encode('{"alg":"none"}'), payload: encode(payload),
                                           signature: UUID.randomUUID().toString()])
            tokens << encode(token)
            return [200, token]
        }
        def variable = request =~ '^GET /secrets/prod/variable/([^/]+)$'
        if (variable) {
            def id = URLDecoder.decode(variable[0][1], 'UTF-8')
            if (!tokens.contains(authorization.find(/^Token token="(.*)"$/) { it[1] })) {
                return [401, '']
            }
            // Any valid token can read any variable here, while Conjur also checks that the login
            // is allowed to execute the variable.
            return variables.containsKey(id) ? [200, variables[id]] : [404, '']
        }
        [404, '']
    }
}
