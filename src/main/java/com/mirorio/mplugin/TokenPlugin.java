/*
 * Wraps a native UKey driver bridge behind methods that each make one bridge call, parse the JSON
 * string it returns with Jackson, and turn the result into a boolean, string or int. Each response
 * is read for an integer errorCode, which is copied into LastErrorCode, and a result field such as
 * array, containerName, cert, signed, retryCount or info is read only when that code is 0. Driver
 * failures are reported by overwriting LastError and LastErrorCode, which callers read afterwards
 * through GetLastError and GetLastErrorCode, so that pair describes the most recent call that set
 * it. A null or empty response is treated as a driver-load failure with code -1, while unparseable
 * JSON is rethrown as an unchecked RuntimeException. The parameter docs tie deviceName to a name
 * obtained from SOF_EnumDevice.
 */
package com.mirorio.mplugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirorio.mplugin.aip.mTokenPlugin;
import com.mirorio.util.Jdk7Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * UKey助手的核心类
 */
public class TokenPlugin
{

    /**
     * Bridge object created once in the constructor and shared by every method. The SGD_*
     * constants passed to the digest, certificate-info and device-info calls are also read through
     * this name.
     */
    private mTokenPlugin mTokenPlugin;
    /**
     * Message of the latest failure. No success path clears it, so after a successful call it may
     * still hold an older message; check LastErrorCode or the return value first.
     */
    private String LastError;
    /**
     * 0 means success. -1 marks a local argument check or an empty bridge response, and any other
     * value is the driver's own code.
     */
    private int LastErrorCode;

    public TokenPlugin()
    {
        // Starts with no message and code 0, so GetLastError returns null until some call fails.
        LastError = null;
        LastErrorCode = 0;
        mTokenPlugin = new mTokenPlugin();
    }

    /**
     * 加载驱动库
     *
     * @return TRUE:加载成功
     * FALSE：加载失败
     */
    public boolean SOF_LoadLibrary()
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;

        // The bridge returns a JSON text; null or empty is the only case handled before parsing.
        jsonstr = mTokenPlugin.SOF_LoadLibrary();
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return false;
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            // Jackson's get returns null for an absent field, so every response is expected to
            // carry errorCode.
            LastErrorCode = root.get("errorCode").asInt();
        }
        catch ( JsonProcessingException e )
        {
            // JsonProcessingException is a subclass of IOException, so it must be caught first;
            // both leave LastError unchanged and escape as RuntimeException.
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }

        // Any nonzero driver code is replaced by -1, so after a failed load GetLastErrorCode is -1
        // whether the response was empty or carried a driver code.
        if ( LastErrorCode != 0 )
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
        }

        return LastErrorCode == 0;
    }

    /**
     * 遍历当前系统下的所有UKey设备，获取设备名称列表
     *
     * @return 设备名称字符串
     */
    public String SOF_EnumDevice()
    {
        String jsonstr = null;
        String deviceNameList = null;
        ObjectMapper mapper = null;
        JsonNode root = null;

        jsonstr = mTokenPlugin.SOF_EnumDevice();
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            // An empty string is returned both here and on a driver error; a code of -1 means an
            // empty response, while any other nonzero code came from the driver.
            return "";
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
            if ( LastErrorCode != 0 )
            {
                deviceNameList = "";
                LastError = "未检测到UKey，请确认是否已插入计算机！";
            }
            else
            {
                // The device list is taken from the array field as text and passed on unsplit.
                deviceNameList = root.get("array").asText();
            }
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }

        return deviceNameList;
    }

    /**
     * @param deviceName 在调用SOF_EnumDevice函数后，存储在pArray参数中的设备之一
     *                   对应参数 里面的 deviceName
     * @return 实例化是否成功
     */
    public boolean SOF_GetDeviceInstance(String deviceName)
    {

        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;

        // The second bridge argument is always the empty string here.
        jsonstr = mTokenPlugin.SOF_GetDeviceInstance(deviceName, "");
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return false;
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }

        if ( LastErrorCode != 0 )
        {
            // The code is shown as eight hex digits: 10 becomes 0x0000000A and -1 becomes
            // 0xFFFFFFFF, since %X prints a negative int in two's complement.
            LastError = "UKey 应用实例化失败，错误代码：" + String.format("0x%08X", LastErrorCode);
        }

        return LastErrorCode == 0;
    }


    /*
     * 枚举证书容器（密钥对）
     * */

    /**
     * 枚举UKey下所有的容器信息（密钥对信息）
     *
     * @param deviceName 设备名称
     * @return 容器列表
     */
    public String SOF_EnumCertContiner(String deviceName)
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;
        String containerNameList = null;

        jsonstr = mTokenPlugin.SOF_EnumCertContiner(deviceName);
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            // Note the asymmetry: an empty response yields "", while a driver error leaves
            // containerNameList null.
            return "";
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
            if ( LastErrorCode != 0 )
            {
                LastError = "容器列表获取失败，错误代码：" + String.format("0x%08X", LastErrorCode);
            }
            else
            {
                // Read only on success, so the null initial value is what a driver error returns.
                containerNameList = root.get("containerName").asText();
            }

        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }

        return containerNameList;
    }

    public boolean SOF_Login(String deviceName, String passWd)
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;
        int retryCount = 0;

        // Rejected before any bridge call: a null password or one whose length is outside 6 to 32
        // inclusive. A 5-character password fails here, and a 32-character one is passed on.
        if ( null == passWd || passWd.length() < 6 || passWd.length() > 32 )
        {
            LastErrorCode = -1;
            LastError = "UKey密码须为6–16位，请重新输入!";
            return false;
        }

        jsonstr = mTokenPlugin.SOF_Login(deviceName, passWd);
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!!";
            LastErrorCode = -1;
            return false;
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }
        if ( LastErrorCode != 0 )
        {
            // The retry count is queried only after a failed login. That query does not touch
            // LastErrorCode on a parsed response, so the login code survives; only an empty
            // response makes it -1.
            retryCount = SOF_GetPinRetryCount(deviceName);
            // Example: a count of 3 gives the remaining-attempts message; if the query returns -2,
            // the message shows the login code instead, which is -1 when the query itself got an
            // empty response.
            if ( retryCount >= 0 )
            {
                LastError = "UKey 登录失败，剩余可尝试次数：" + retryCount;
            }
            else
            {
                LastError = "UKey 登录失败，错误代码：" + LastErrorCode;
            }
            return false;
        }

        return true;
    }

    /**
     * 注销登录到指定的设备
     *
     * @param deviceName 设备名称
     * @return 注销是否成功
     */
    public boolean SOF_Logout(String deviceName)
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;

        jsonstr = mTokenPlugin.SOF_Logout(deviceName);
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return false;
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }

        return LastErrorCode == 0;
    }

    /**
     * Returns the remaining PIN attempts, or -2 for either an empty response or a driver error.
     * The code is kept in the local m_code, so on a parsed response neither LastErrorCode nor
     * LastError changes.
     */
    public int SOF_GetPinRetryCount(String deviceName)
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;
        int m_code = 0;
        int retryCount = 0;

        jsonstr = mTokenPlugin.SOF_GetPinRetryCount(deviceName);
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return -2;
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            m_code = root.get("errorCode").asInt();
            if ( m_code == 0 )
            {
                retryCount = root.get("retryCount").asInt();
            }
            else
                retryCount = -2;
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }

        return retryCount;
    }

    /**
     * 从UKey中导出用户证书，并转码为Base64编码
     *
     * @param deviceName    设备名称
     * @param containerName 容器名称
     * @param keySpec       密钥类型，0 使用交换密钥对 1 使用签名密钥对
     * @return 证书 Base 64编码的字符串
     */
    public String SOF_ExportUserCert(String deviceName, String containerName, int keySpec)
    {
        String jsonstr = null;
        String cert = null;
        ObjectMapper mapper = null;
        JsonNode root = null;

        // Only 0 and 1 pass; any other keySpec is rejected before the container check and the
        // bridge call.
        if ( keySpec != 1 && keySpec != 0 )
        {
            LastErrorCode = -1;
            LastError = "密钥类型错误，请传入 1（签名）或 0（加密）";
            // Argument errors return null, while an empty response or a driver error returns "",
            // so callers need to handle both.
            return null;
        }

        if ( containerName == null || containerName.isEmpty() )
        {
            LastErrorCode = -1;
            LastError = "容器名称不可为空，请输入有效名称";
            return null;
        }

        jsonstr = mTokenPlugin.SOF_ExportUserCert(deviceName, containerName, keySpec);
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return "";
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
            if ( LastErrorCode != 0 )
            {
                LastError = "证书获取失败，请加检测Key中是否存在证书！";
                cert = "";
            }
            else
            {
                // The cert field is returned as received; the method docs describe it as Base64.
                cert = root.get("cert").asText();
            }

        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }

        return cert;
    }


    /**
     * 指定做HASH运算的算法，默认为SGD_SM3 ( SGD_SM3 或 SGD_SHA256 )
     * <p>
     * 等同于调用 SOF_SetDigestMethod(SGD_SM3)
     *
     * @return 算法指定结果 True 成功 False失败
     */
    public boolean SOF_SetDigestMethod()
    {
        // SGD_SM3 is the value this no-argument form always passes.
        return SOF_SetDigestMethod(mTokenPlugin.SGD_SM3);
    }

    /**
     * 指定做HASH运算的算法，默认为SGD_SM3 ( SGD_SM3 或 SGD_SHA256 )
     *
     * @return 算法指定结果 True 成功 False失败
     */
    public boolean SOF_SetDigestMethod(int digestMethod)
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;

        // 仅允许 1 或 4
        if ( digestMethod != mTokenPlugin.SGD_SM3 && digestMethod != mTokenPlugin.SGD_SHA256 )
        {
            LastErrorCode = -1;
            LastError = "摘要算法错误，请选用 SGD_SM3 或 SGD_SHA256";
            return false;
        }

        // Reached only with SGD_SM3 or SGD_SHA256; the selected method applies to later bridge
        // calls such as signing only as far as the driver keeps it.
        jsonstr = mTokenPlugin.SOF_SetDigestMethod(digestMethod);
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return false;
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }
        return LastErrorCode == 0;
    }

    /**
     * Takes no argument, so whatever user ID is set is decided inside the bridge call.
     */
    public boolean SOF_SetUserID()
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;

        jsonstr = mTokenPlugin.SOF_SetUserID();
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return false;
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
            // Unlike SOF_SetDigestMethod, a driver failure here also writes a message with the
            // code in hex.
            if ( LastErrorCode != 0 )
            {
                LastError = "设置UserID失败，错误代码：" + String.format("0x%08X", LastErrorCode);
            }
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }
        return LastErrorCode == 0;
    }

    /**
     * 使用UKey中密钥对，对指定字符串进行签名
     *
     * @param deviceName    设备名称
     * @param containerName 容器名称
     * @param keySpec       密钥类型
     * @param inData        待签名的明文信息
     * @return 签名结果
     */
    public String SOF_SignData(String deviceName, String containerName, int keySpec, String inData)
    {
        String b64_b64_data = null;
        String signData = null;
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;

        // A null or empty input returns null without a bridge call; an empty response later
        // returns "" instead.
        if ( inData == null || inData.length() == 0 )
        {
            LastErrorCode = -1;
            LastError = "待签名数据不可为空，请提供有效内容!";
            return null;
        }

        // The UTF-8 bytes are Base64-encoded before crossing the bridge, for example "abc" becomes
        // "YWJj". The original string's length() is passed alongside.
        b64_b64_data = Jdk7Base64.encode(inData.getBytes(StandardCharsets.UTF_8));
        jsonstr = mTokenPlugin.SOF_SignData(deviceName, containerName, keySpec, b64_b64_data, inData.length());
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return "";
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
            if ( LastErrorCode != 0 )
            {
                LastError = "数据签名失败，错误代码：" + String.format("0x%08X", LastErrorCode);
            }
            else
            {
                // On a driver error signData stays null and LastError carries the hex code.
                signData = root.get("signed").asText();
            }

        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }
        return signData;
    }

    /**
     * 获取证书序列号（10进制）
     *
     * @param base64Cert 证书Base64编码字符串
     * @return 指定证书的序列号
     */
    public String GetCertSerialNumber(String base64Cert)
    {
        // Defaults to the decimal form.
        return GetCertSerialNumber(base64Cert, true);
    }

    /**
     * 获取证书序列号
     *
     * @param base64Cert 证书Base64编码字符串
     * @param isDecimal  是否需要对结果进行十进制转换
     * @return 指定证书的序列号
     */
    public String GetCertSerialNumber(String base64Cert, boolean isDecimal)
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;
        String certSerial = null;
        // Info type 2 is passed as a literal. Unlike the other certificate getters, there is no
        // empty-input check, so null or empty input reaches the bridge.
        jsonstr = mTokenPlugin.SOF_GetCertInfo(base64Cert, 2);
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return "";
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
            // checkIsError writes LastError on failure, which leaves certSerial null so the
            // conversion below is skipped.
            if ( !checkIsError() )
            {
                certSerial = root.get("info").asText();
            }
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }
        if ( isDecimal && certSerial != null )
        {
            // The info text is read as hexadecimal and rewritten in base 10: "1A2B" becomes
            // "6699". Text that is not valid hex makes BigInteger throw NumberFormatException.
            certSerial = new BigInteger(certSerial, 16).toString(10);
        }
        return certSerial;
    }

    /**
     * 获取证书主题
     *
     * @param base64Cert 证书Base64编码
     * @return 证书主题
     */
    public String GetCertSubject(String base64Cert)
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;
        String subject = null;
        // Empty input returns "", whereas a certificate the driver rejects returns null after
        // checkIsError.
        if ( base64Cert == null || base64Cert.isEmpty() )
        {
            LastError = "证书获取失败，请加检测Key中是否存在证书!";
            LastErrorCode = -1;
            return "";
        }
        // SGD_CERT_SUBJECT is the info type used here for the subject. The other certificate
        // getters differ only in this type.
        jsonstr = mTokenPlugin.SOF_GetCertInfo(base64Cert, mTokenPlugin.SGD_CERT_SUBJECT);
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return "";
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
            if ( !checkIsError() )
            {
                subject = root.get("info").asText();
            }
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }
        return subject;
    }

    /**
     * 获取证书生效时间
     *
     * @param base64Cert 证书Base64编码
     * @return 证书生效时间
     */
    public String GetCertNotBeforeTime(String base64Cert)
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;
        String notBeforeTime = null;
        // Same checks and return conventions as GetCertSubject; only the info type differs.
        if ( base64Cert == null || base64Cert.isEmpty() )
        {
            LastError = "证书获取失败，请加检测Key中是否存在证书!";
            LastErrorCode = -1;
            return "";
        }
        // Info type SGD_CERT_NOT_BEFORE is requested here.
        jsonstr = mTokenPlugin.SOF_GetCertInfo(base64Cert, mTokenPlugin.SGD_CERT_NOT_BEFORE);
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return "";
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
            if ( !checkIsError() )
            {
                notBeforeTime = root.get("info").asText();
            }
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }
        return notBeforeTime;
    }

    /**
     * 获取证书有效期限
     *
     * @param base64Cert 证书Base64编码
     * @return 证书有效期限
     */
    public String GetCertValidTime(String base64Cert)
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;
        String validTime = null;
        // An empty certificate returns "" and sets code -1 without calling the bridge.
        if ( base64Cert == null || base64Cert.isEmpty() )
        {
            LastError = "证书获取失败，请加检测Key中是否存在证书!";
            LastErrorCode = -1;
            return "";
        }
        // Info type SGD_CERT_VALID_TIME is requested here, with the same empty-input and error
        // handling as GetCertSubject.
        jsonstr = mTokenPlugin.SOF_GetCertInfo(base64Cert, mTokenPlugin.SGD_CERT_VALID_TIME);
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return "";
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);
            LastErrorCode = root.get("errorCode").asInt();
            if ( !checkIsError() )
            {
                validTime = root.get("info").asText();
            }
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }
        return validTime;
    }

    /**
     * 获取证书拥有者
     *
     * @param base64Cert 证书Base64编码
     * @return 证书拥有者
     */
    public String GetUserName(String base64Cert)
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;
        String userName = null;
        // The subject common name is requested. A failure leaves userName null, with the message
        // chosen by checkIsError.
        if ( base64Cert == null || base64Cert.isEmpty() )
        {
            LastError = "证书获取失败，请加检测Key中是否存在证书!";
            LastErrorCode = -1;
            return "";
        }
        // Info type SGD_CERT_SUBJECT_CN is requested here.
        jsonstr = mTokenPlugin.SOF_GetCertInfo(base64Cert, mTokenPlugin.SGD_CERT_SUBJECT_CN);
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return "";
        }
        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);

            LastErrorCode = root.get("errorCode").asInt();
            if ( !checkIsError() )
            {
                userName = root.get("info").asText();
            }
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }
        return userName;
    }


    /**
     * 获取UKey 设备序列号
     *
     * @param deviceName 在调用SOF_EnumDevice函数后，存储在pArray参数中的设备之一
     *                   对应参数 里面的 deviceName
     * @return 设备序列号
     */
    public String GetDeviceSerialNumber(String deviceName)
    {
        String jsonstr = null;
        ObjectMapper mapper = null;
        JsonNode root = null;
        String serialNumber = null;

        // Info type SGD_DEVICE_SERIAL_NUMBER is passed through to the driver.
        jsonstr = mTokenPlugin.SOF_GetDeviceInfo(deviceName, mTokenPlugin.SGD_DEVICE_SERIAL_NUMBER);
        // An empty response here reports a driver-load failure; a driver error is handled below.
        if (jsonstr == null || jsonstr.isEmpty())
        {
            LastError = "驱动加载失败，请确认是否已安装最新版本驱动!";
            LastErrorCode = -1;
            return "";
        }

        mapper = new ObjectMapper();
        try
        {
            root = mapper.readTree(jsonstr);

            LastErrorCode = root.get("errorCode").asInt();
            if ( checkIsError() )
            {
                // checkIsError has already written a certificate-parsing message, so this line
                // replaces it with a device-specific one; LastErrorCode keeps the driver code.
                LastError = "设备序号获取失败!";
            }
            else
            {
                serialNumber = root.get("info").asText();
            }
        }
        catch ( JsonProcessingException e )
        {
            throw new RuntimeException(e);
        }
        catch ( IOException e )
        {
            throw new RuntimeException(e);
        }
        return serialNumber;
    }

    /**
     * Returns null if no call has failed since construction. Otherwise it returns the latest
     * failure message, even if later calls succeeded.
     */
    public String GetLastError()
    {
        return LastError;
    }

    /**
     * Only the message changes; LastErrorCode is left as it was. The stored string is returned.
     */
    public String SetLastError(String err)
    {
        LastError = err;
        return LastError;
    }

    /**
     * Holds the code from the most recent call that set it, including 0 after a success.
     */
    public int GetLastErrorCode()
    {
        return LastErrorCode;
    }

    /**
     * Reads LastErrorCode, so it must run after the response code has been stored. It writes
     * LastError on failure and returns true for any nonzero code.
     */
    private boolean checkIsError()
    {
        // This single driver code gets a fixed message; every other nonzero code falls through to
        // the hex-formatted message.
        if ( LastErrorCode == 184549889 )
        {
            LastError = "证书解析失败，请确认证书是否有效!";
            return true;
        }
        else if ( LastErrorCode != 0 )
        {
            LastError = "证书解析失败，错误代码：" + String.format("0x%08X", LastErrorCode);
            return true;
        }
        return false;
    }
}
