package com.mirorio;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import ukey.UKeyService;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Starts the UKey service stand-in of stubs/ with the shipped token before each test, so every
 * test meets a fresh key, and stops it after.
 */
public abstract class ServiceTest {

    protected static final String TOKEN = "stubs/token.p12";
    protected static final String PIN = "12345678";
    protected static final String DEVICE = "UKey-01";
    protected static final String SERIAL = "0123456789ABCDEF";

    protected HttpServer service;

    @BeforeEach
    protected void startService() throws Exception {
        service = UKeyService.start(TOKEN, DEVICE, SERIAL);
    }

    @AfterEach
    protected void stopService() {
        service.stop(0);
    }

    /** Puts another key in, or with no arguments takes the key out. */
    protected void restartService(String... args) throws Exception {
        service.stop(0);
        service = UKeyService.start(args);
    }

    /** The certificate of the first container (sorted by alias) in a token file. */
    protected static X509Certificate firstCert(String tokenFile) throws Exception {
        KeyStore store = KeyStore.getInstance(new File(tokenFile), PIN.toCharArray());
        return (X509Certificate) store.getCertificate(Collections.min(Collections.list(store.aliases())));
    }
}
