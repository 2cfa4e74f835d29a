/*
 * Fetches one secret from a Conjur server over TLS. getSecretFromConjur first points the appliance
 * URL and account system properties at fixed values. It then builds a trust store from the bundled
 * certchain.pem resource, wraps it in an SSL context, logs in and reads the variable. The previous
 * property values are put back in a finally block. Login and retrieval each run under the
 * instance's retryPolicy through createSyncFailsafe, and each wraps a final failure in its own
 * exception type.
 */
package com.vallalor.server.conjur

import com.cyberark.conjur.api.Conjur
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import net.jodah.failsafe.Failsafe
import net.jodah.failsafe.RetryPolicy
import net.jodah.failsafe.SyncFailsafe
import net.jodah.failsafe.function.ContextualCallable

class TabConjurPlugin {
    protected static final int MAX_RETRY_ATTEMPTS = 15
    private static final int MINIMUM_BACKOFF_MILLISECONDS = 100
    private static final int MAXIMUM_BACKOFF_MILLISECONDS = 1000 * 60
    /**
     * Failsafe's backoff doubles the delay on each retry, starting at 100 ms and capped at 60 s:
     * 100, 200, 400 ... 51200, then 60000. Fifteen retries allow up to sixteen attempts per call.
     */
    private static final RetryPolicy DEFAULT_RETRY_POLICY =
            new RetryPolicy()
                    .withBackoff(MINIMUM_BACKOFF_MILLISECONDS, MAXIMUM_BACKOFF_MILLISECONDS, TimeUnit.MILLISECONDS)
                    .withMaxRetries(MAX_RETRY_ATTEMPTS)

    private RetryPolicy retryPolicy

    TabConjurPlugin(RetryPolicy retryPolicy = DEFAULT_RETRY_POLICY) {
        this.retryPolicy = retryPolicy
    }

    /**
     * Changes this instance in place and returns it, so it can be chained after the constructor;
     * every later login or retrieval then makes a single attempt.
     */
    TabConjurPlugin withoutRetries() {
        this.retryPolicy = new RetryPolicy().withMaxRetries(0)
        this
    }

    String getSecretFromConjur(String login, String apiKey, String safe, String id, String attribute) {
        assert apiKey

        // Read before being overwritten so the finally block can restore them; when a property was
        // unset, the default given here is what gets restored.
        def oldConjurApplianceUrl = System.getProperty('CONJUR_APPLIANCE_URL', 'https://secrets.example/')
        def oldConjurAccount = System.getProperty('CONJUR_ACCOUNT', 'prod')

        try {

                System.setProperty('CONJUR_APPLIANCE_URL', 'https://secrets.example/')
                System.setProperty('CONJUR_ACCOUNT', 'prod')

            // The order matters: the key store feeds the SSL context, which the login needs, and
            // the logged-in client is needed for retrieval.
            KeyStore javaKeyStore = createCertificateKeyStore()
            SSLContext conjurSSLContext = createSSLContext(javaKeyStore)
            Conjur conjur = logInToConjur(login, apiKey, conjurSSLContext)

            return retrieveSecret(conjur, safe, id, attribute)
        }
        finally {
            System.setProperty('CONJUR_APPLIANCE_URL', oldConjurApplianceUrl)
            System.setProperty('CONJUR_ACCOUNT', oldConjurAccount)
        }
    }

    private KeyStore createCertificateKeyStore() {
        KeyStore javaKeyStore = KeyStore.getInstance('JKS')
        // Loading with null initializes an empty store so certificate entries can be added.
        javaKeyStore.load(null)

        getClass().getResourceAsStream('/certchain.pem').withCloseable { certInputStream ->
            def certificateFactory = CertificateFactory.getInstance('X.509')
            def certificates = certificateFactory.generateCertificates(certInputStream)

            // The subject name is used as the alias, so two certificates with the same subject
            // keep only the later one.
            certificates.each { certificate ->
                String certificateAlias = certificate.subjectX500Principal.getName()
                javaKeyStore.setCertificateEntry(certificateAlias, certificate)
            }
        }

        javaKeyStore
    }

    private SSLContext createSSLContext(KeyStore javaKeyStore) {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance('SunX509')
        trustManagerFactory.init(javaKeyStore)

        SSLContext sslContext = SSLContext.getInstance('TLS')
        // The factory's trust managers make the bundled chain the trust anchors for this context,
        // in place of the JVM's default trust store.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null)

        sslContext
    }

    private String retrieveSecret(Conjur conjur, String safe, String id, String attribute) {
        // For example, safe "S", id "db" and attribute "pw" give prod_vault/Prod/S/db/pw.
        def secretQuery = ["prod_vault", "Prod", safe, id, attribute].join('/')
        try {
            // Whatever is thrown once retries are exhausted is rewrapped, so callers see one
            // exception type for retrieval failures.
            createSyncFailsafe().get((ContextualCallable) { conjur.variables().retrieveSecret(secretQuery) })
        }

        catch (Exception exception) {
            throw new FailedToRetrieveSecretsFromConjurException(exception)
        }
    }

    private Conjur logInToConjur(String login, String apiKey, SSLContext conjurSSLContext) {
        try {
            // Constructing Conjur performs the authentication, so retrying the constructor retries
            // the login.
            createSyncFailsafe().get((ContextualCallable) { new Conjur(login, apiKey, conjurSSLContext) })
        }
        catch (Exception exception) {
            throw new FailedToAuthenticateToConjurException(exception)
        }
    }

    class FailedToRetrieveSecretsFromConjurException extends Exception {
        FailedToRetrieveSecretsFromConjurException(Throwable exception) {
            super("Failed to retrieve secrets from Conjur after ${MAX_RETRY_ATTEMPTS} retries.", exception)
        }
    }

    class FailedToAuthenticateToConjurException extends Exception {
        FailedToAuthenticateToConjurException(Throwable exception) {
            super("Failed to authenticate to Conjur after ${MAX_RETRY_ATTEMPTS} retries.", exception)
        }
    }

    private SyncFailsafe createSyncFailsafe() {
        Failsafe.with(retryPolicy)
    }
}
