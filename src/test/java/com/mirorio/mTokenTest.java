package com.mirorio;

import org.junit.jupiter.api.Test;
import ukey.UKeyService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class mTokenTest extends ServiceTest {

    /**
     * JUnit makes a new test instance for each test method by default, so each test also gets its
     * own mToken with no earlier error left in it.
     */
    private final mToken token = new mToken();

    @Test
    void findsTheUserOnTheKey() throws Exception {
        // The expected user is the common name of the certificate in the container whose alias
        // sorts first, the same container that firstCert picks.
        assertEquals(UKeyService.commonName(firstCert(TOKEN)), token.GetUserList());
    }

    @Test
    void findsTheFirstUserOfAKeyWithTwoContainers() throws Exception {
        String twoContainers = "src/test/resources/two-containers.p12";
        restartService(twoContainers, DEVICE, SERIAL);
        String user = token.GetUserList();
        // The result must equal the first user's name alone, not both names joined.
        assertEquals(UKeyService.commonName(firstCert(twoContainers)), user);
        // The name returned must also work for signing, so it names a real container and is not
        // just a display string.
        assertFalse(token.SignData(user, PIN, "data").isEmpty());
    }

    @Test
    void signsTheBase64TextOfTheData() throws Exception {
        // The user and the data are non-ASCII, so this also covers the UTF-8 handling on the way
        // to the key.
        String user = token.GetUserList();
        String data = "签名 data";
        String signed = token.SignData(user, PIN, data);
        byte[] cert = Base64.getDecoder().decode(token.exportCert(user));
        // SHA256withECDSA only verifies if the shipped token holds an EC key; an RSA token would
        // fail here.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
        // The verifier is fed the Base64 text of the UTF-8 bytes, not the raw bytes, so the test
        // proves that SignData signs that text.
        verifier.update(Base64.getEncoder().encode(data.getBytes(StandardCharsets.UTF_8)));
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed)));
    }

    @Test
    void exportsTheCertificate() throws Exception {
        // The expected value is plain Base64 of the DER encoding with no line breaks, since the
        // basic java.util.Base64 encoder adds none.
        assertEquals(Base64.getEncoder().encodeToString(firstCert(TOKEN).getEncoded()), token.exportCert(token.GetUserList()));
    }

    @Test
    void readsTheDeviceSerialNumber() {
        // SERIAL is the serial number ServiceTest gives the service at start, so this checks that
        // the value is passed through unchanged.
        assertEquals(SERIAL, token.GetDeviceSerialNumber(token.GetUserList()));
    }

    @Test
    void readsTheCertificateSerialNumberInDecimal() throws Exception {
        // BigInteger.toString() is base 10, while TokenPluginTest reads the same serial as hex, so
        // mToken must give the decimal form.
        assertEquals(firstCert(TOKEN).getSerialNumber().toString(), token.GetCertSerialNumber(token.GetUserList()));
    }

    @Test
    void readsTheSubject() throws Exception {
        // getName() gives the RFC 2253 form, so mToken must keep that exact text and order.
        assertEquals(firstCert(TOKEN).getSubjectX500Principal().getName(), token.GetCertSubject(token.GetUserList()));
    }

    @Test
    void readsTheNotBeforeTime() throws Exception {
        // UKeyService.time writes yyyy-MM-dd HH:mm:ss in UTC, so mToken must give the same text
        // and time zone.
        assertEquals(UKeyService.time(firstCert(TOKEN).getNotBefore()), token.GetCertNotBeforeTime(token.GetUserList()));
    }

    @Test
    void readsTheValidTime() throws Exception {
        assertEquals(UKeyService.time(firstCert(TOKEN).getNotAfter()), token.GetCertValidTime(token.GetUserList()));
    }

    /**
     * A user, PIN or text that is not valid is refused before the key is used. Each check gives ""
     * and its own message in GetLastError.
     */
    @Test
    void refusesAnEmptyUserShortPasswordOrEmptyData() {
        assertEquals("", token.SignData("", PIN, "data"));
        assertEquals("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a", token.GetLastError());
        // The user "someone" is not on the key, yet the PIN message shows up and the missing-user
        // message does not, so the five-character PIN is checked before the user is looked up.
        assertEquals("", token.SignData("someone", "12345", "data"));
        assertEquals("Ukey\u5bc6\u7801\u5fc5\u987b\u4e3a6~16\u4f4d\uff01", token.GetLastError());
        assertEquals("", token.SignData("someone", PIN, ""));
        assertEquals("\u7b7e\u540d\u5931\u8d25\uff0c\u5f85\u7b7e\u540d\u539f\u6587\u4e0d\u80fd\u4e3a\u7a7a", token.GetLastError());
    }

    @Test
    void refusesAUserWhoIsNotOnTheKey() {
        // A user who is not on the key gives "" here as well. The message checked next holds the
        // user name that was asked for.
        assertEquals("", token.exportCert("nobody"));
        assertEquals("\u672a\u68c0\u6d4b\u5230\u7528\u6237\u201c" + "nobody" + "\u201d\u5bf9\u5e94\u7684UKey\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5df2\u63d2\u5165\u8ba1\u7b97\u673a\uff01", token.GetLastError());
    }

    @Test
    void wrongPinLowersTheTriesLeftUntilTheKeyLocks() {
        String user = token.GetUserList();
        // With MAX_TRIES at 10, the ten wrong PINs report 9, 8, … down to 0 tries left; the fresh
        // service of each test makes the count start full.
        for (int left = UKeyService.MAX_TRIES - 1; left >= 0; left--) {
            assertEquals("", token.SignData(user, "87654321", "data"));
            assertEquals("UKey 登录失败，剩余可尝试次数：" + left, token.GetLastError());
        }
        // Once the count is 0 even the right PIN is refused, and the message still reports 0 tries
        // left.
        assertEquals("", token.SignData(user, PIN, "data"));
        assertEquals("UKey 登录失败，剩余可尝试次数：0", token.GetLastError());
    }

    @Test
    void findsNoUserWithoutAKey() throws Exception {
        // With no arguments the service still runs but has no key, which gives a message that
        // differs from the one for a service that is not running.
        restartService();
        assertEquals("", token.GetUserList());
        assertEquals("未检测到UKey，请确认是否已插入计算机！", token.GetLastError());
    }

    @Test
    void reportsTheDriverWhenTheServiceIsNotRunning() {
        // The user is read while the service is up, so that after the stop, the per-user call only
        // fails because nothing answers on the port.
        String user = token.GetUserList();
        service.stop(0);
        assertEquals("", token.GetDeviceSerialNumber(user));
        assertEquals("驱动加载失败，请确认是否已安装最新版本驱动!", token.GetLastError());
        // GetUserList fails the same way, so every call reports the missing service with the same
        // message.
        assertEquals("", token.GetUserList());
        assertEquals("驱动加载失败，请确认是否已安装最新版本驱动!", token.GetLastError());
    }
}
