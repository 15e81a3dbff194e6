/*
 * Checks TokenPlugin, whose calls take a device name or a Base64 certificate, against the fresh
 * service that ServiceTest starts. A failure shows as null, "" or false, and the tests then read
 * GetLastErrorCode and GetLastError.
 */
package com.mirorio.mplugin;

import com.mirorio.ServiceTest;
import org.junit.jupiter.api.Test;
import ukey.UKeyService;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class TokenPluginTest extends ServiceTest {

    private final TokenPlugin plugin = new TokenPlugin();

    @Test
    void readsThePinTriesLeft() {
        // The service is new for each test, so no wrong PIN has been tried yet and the count is
        // still full.
        assertEquals(UKeyService.MAX_TRIES, plugin.SOF_GetPinRetryCount(DEVICE));
    }

    @Test
    void readsTheCertificateSerialNumberInHex() throws Exception {
        X509Certificate cert = firstCert(TOKEN);
        String hex = plugin.GetCertSerialNumber(Base64.getEncoder().encodeToString(cert.getEncoded()), false);
        // Parsing the result in base 16 shows that this call gives hex, unlike the decimal that
        // mToken gives.
        assertEquals(cert.getSerialNumber(), new BigInteger(hex, 16));
    }

    @Test
    void reportsACertificateThatDoesNotParse() {
        assertNull(plugin.GetCertSubject("AAAA"));
        assertEquals(184549889, plugin.GetLastErrorCode());
        assertEquals("证书解析失败，请确认证书是否有效!", plugin.GetLastError());
    }

    @Test
    void reportsTheDriverWhenTheServiceIsNotRunning() throws Exception {
        String cert = Base64.getEncoder().encodeToString(firstCert(TOKEN).getEncoded());
        service.stop(0);
        assertEquals("", plugin.GetUserName(cert));
        assertEquals(-1, plugin.GetLastErrorCode());
    }

    @Test
    void refusesABadDigestMethodKeySpecOrContainerName() {
        // Digest method 2 is not one of the two the message names.
        assertFalse(plugin.SOF_SetDigestMethod(2));
        assertEquals("摘要算法错误，请选用 SGD_SM3 或 SGD_SHA256", plugin.GetLastError());
        assertNull(plugin.SOF_ExportUserCert(DEVICE, "c1", 2));
        assertEquals("密钥类型错误，请传入 1（签名）或 0（加密）", plugin.GetLastError());
        assertNull(plugin.SOF_ExportUserCert(DEVICE, "", 1));
        assertEquals("容器名称不可为空，请输入有效名称", plugin.GetLastError());
        assertEquals(-1, plugin.GetLastErrorCode());
    }
}
