/*
 * Tests TabConjurPlugin against a local HTTPS Conjur server that starts once for the class with
 * one login and two variables. Each test calls getSecretFromConjur with a login, an API key and
 * three path parts, then checks the secret, the wrapped failure type and its HTTP status, or how
 * many login requests the server counted. The tests that first set CONJUR_APPLIANCE_URL and
 * CONJUR_ACCOUNT check that those properties are unchanged after the call.
 */
package com.vallalor.server.conjur

import javax.ws.rs.WebApplicationException
import net.jodah.failsafe.RetryPolicy
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import stubs.ConjurStandIn

import static org.junit.Assert.assertThrows

class TabConjurPluginTest {
    static ConjurStandIn conjur

    @BeforeClass
    static void startConjur() {
        // The plugin turns the arguments S, db, pw into the variable id prod_vault/Prod/S/db/pw,
        // so these keys must keep that form to be found.
        conjur = new ConjurStandIn([alice: 'wonderland'],
                ['prod_vault/Prod/S/db/pw': 'hunter2', 'prod_vault/Prod/S/db/user': 'dbadmin']).start()
    }

    @AfterClass
    static void stopConjur() {
        conjur.stop()
    }

    static void setOtherProperties() {
        System.setProperty('CONJUR_APPLIANCE_URL', 'https://other.example/')
        System.setProperty('CONJUR_ACCOUNT', 'other')
    }

    static void assertOtherPropertiesRestored() {
        assert System.getProperty('CONJUR_APPLIANCE_URL') == 'https://other.example/'
        assert System.getProperty('CONJUR_ACCOUNT') == 'other'
    }

    @Test
    void fetchesEachVariableAndRestoresProperties() {
        setOtherProperties()
        def plugin = new TabConjurPlugin().withoutRetries()

        assert plugin.getSecretFromConjur('alice', 'wonderland', 'S', 'db', 'pw') == 'hunter2'
        assert plugin.getSecretFromConjur('alice', 'wonderland', 'S', 'db', 'user') == 'dbadmin'
        assertOtherPropertiesRestored()
    }

    @Test
    void retriesLoginUnderThePolicy() {
        // Each plugin maps to its expected login count: two retries means the first try plus two
        // more, so 3, and no retries means 1. The wrong password gets a 401 on every login.
        [(new TabConjurPlugin(new RetryPolicy().withMaxRetries(2))): 3, (new TabConjurPlugin().withoutRetries()): 1]
                .each { plugin, attempts ->
                    int before = conjur.loginRequests
                    assertThrows(TabConjurPlugin.FailedToAuthenticateToConjurException) {
                        plugin.getSecretFromConjur('alice', 'wrong', 'S', 'db', 'pw')
                    }
                    assert conjur.loginRequests - before == attempts
                }
    }

    @Test
    void wrapsFailuresWithTheClientErrorAndRestoresProperties() {
        setOtherProperties()
        def plugin = new TabConjurPlugin().withoutRetries()

        def authentication = assertThrows(TabConjurPlugin.FailedToAuthenticateToConjurException) {
            plugin.getSecretFromConjur('alice', 'wrong', 'S', 'db', 'pw')
        }
        assert (authentication.cause as WebApplicationException).response.status == 401
        def retrieval = assertThrows(TabConjurPlugin.FailedToRetrieveSecretsFromConjurException) {
            plugin.getSecretFromConjur('alice', 'wonderland', 'S', 'db', 'unknown')
        }
        assert (retrieval.cause as WebApplicationException).response.status == 404
        assertOtherPropertiesRestored()

        int before = conjur.loginRequests
        // An empty API key fails an assertion before any request is sent, so the login counter
        // must stay the same.
        assertThrows(AssertionError) { plugin.getSecretFromConjur('alice', '', 'S', 'db', 'pw') }
        assert conjur.loginRequests == before
    }
}
