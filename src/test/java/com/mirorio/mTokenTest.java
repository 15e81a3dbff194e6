package com.mirorio;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class mTokenTest extends ServiceTest {

    private final mToken token = new mToken();

    @Test
    void findsTheFirstUserOfAKeyWithTwoContainers() throws Exception {
        String twoContainers = "src/test/resources/two-containers.p12";
        restartService(twoContainers, DEVICE, SERIAL);
        String user = token.GetUserList();
        assertEquals(commonName(firstCert(twoContainers)), user);
        assertFalse(token.SignData(user, PIN, "data").isEmpty());
    }
}
