package com.mirorio.mplugin.aip;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class mTokenPlugin {

    private final String ApiUrl = "http://http://127.0.0.1:51235/alpha";
    /**
     * Sixteen-character user ID that SOF_SetUserID sends whenever the caller's ID is null or
     * shorter than 16 characters.
     */
    private final String DefaultUserId = "1234567812345678";

    // 默认动态库名称
    static final String[] GM3000 = new String[] {"mtoken_gm3000.dll","libgm3000.1.0.so","libgm3000.1.0.dylib"};


    /**
     * Like the other SGD_CERT_* values, passed as the type argument of SOF_GetCertInfo.
     */
    public static final int SGD_CERT_SUBJECT = 0x00000007;
    //该值适用于SOF_GetCertInfo函数，其中参数uiType的值
    public static final int SGD_CERT_SUBJECT_CN = 0x00000031;
    //该值适用于SOF_GetCertInfo函数，其中参数uiType的值
    public static final int SGD_CERT_NOT_BEFORE = 0x00000010;
    //该值适用于SOF_GetCertInfo函数，其中参数uiType的值
    public static final int SGD_CERT_VALID_TIME = 0x00000006;
    //该值适用于SOF_SetDigestMethod函数，其中参数uiDigestMethod值
    public static final int SGD_SM3   = 0x00000001;
    //该值适用于SOF_SetDigestMethod函数，其中参数uiDigestMethod值
    public static final int SGD_SHA256= 0x00000004;

    /**
     * Type value for SOF_GetDeviceInfo, as its parameter doc states.
     */
    public static final int SGD_DEVICE_SERIAL_NUMBER = 0x00000208;

    /**
     * 向本地控件服务发送请求
     * @param data JSON请求内容
     * @return 响应内容,请求失败时为null
     */
    public String post(String data) {
        // Stays null unless the call completes, so a null return means the request failed with an
        // IOException.
        String result = null;
        // A new OkHttpClient is built on every call; no client is kept between requests.
        OkHttpClient client = new OkHttpClient().newBuilder().build();
        MediaType mediaType = MediaType.parse("text/plain");
        // The JSON is prefixed, not form-encoded, e.g. {"function":"SOF_EnumDevice"} is sent as
        // json={"function":"SOF_EnumDevice"}.
        RequestBody body = RequestBody.create(mediaType, "json="+data);
        Request request = new Request.Builder()
                .url("http://127.0.0.1:51235/alpha")
                .method("POST", body)
                .build();
        try {
            // execute() blocks the calling thread until the local service answers or the call
            // fails.
            Response response = client.newCall(request).execute();
            result = response.body().string();
        } catch (IOException e) {
            System.err.println("\u63a7\u4ef6\u52a0\u8f7d\u5931\u8d25,\u8bf7\u786e\u8ba4\u662f\u5426\u5b89\u88c5\u6700\u65b0\u9a71\u52a8!");
        }
        return result;
    }

    /**
     * 加载默认动态库
     */
    public String SOF_LoadLibrary() {
        // Sends the three default library names from GM3000. The response text is returned as is,
        // so callers must interpret it themselves.
        String jsonPayload = null;
        Map<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_LoadLibrary");
        payloadMap.put("winDllName", GM3000[0]);
        payloadMap.put("linuxSOName",GM3000[1]);
        payloadMap.put("macDylibName",GM3000[2]);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            // Serialization errors are turned into an unchecked RuntimeException, so this method
            // declares no checked exception; every SOF_* method below does the same except
            // SOF_LogOut.
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }

    /**
     * 主要功能：加载动态库
     *
     * @param winDllName  动态库名字
     * @param linuxSOName 动态库名字
     * @param macDylibName 动态库名字
     */
    public String SOF_LoadLibrary(String winDllName, String linuxSOName,String macDylibName) {
        // Same request as the no-argument overload, but with caller-supplied names; null names are
        // put into the map as given.
        String jsonPayload = null;
        Map<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_LoadLibrary");
        payloadMap.put("winDllName", winDllName);
        payloadMap.put("linuxSOName",linuxSOName);
        payloadMap.put("macDylibName",macDylibName);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }


    /**
     * 枚举设备
     */
    public String SOF_EnumDevice() {
        // The request carries only the function name; the device list comes back as the raw
        // response text.
        String jsonPayload = null;
        Map<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_EnumDevice");
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }


    /**
     * 获取设备实例
     *
     * @param deviceName       设备名称
     * @param applicationName 应用程序名称,为空时传空字符串
     */
    public String SOF_GetDeviceInstance(String deviceName, String applicationName) {
        String jsonPayload = null;
        Map<String, String> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_GetDeviceInstance");
        payloadMap.put("deviceName", deviceName);
        // A null or empty applicationName is sent as "", so the applicationName key is always
        // present in the JSON.
        if (applicationName != null && !applicationName.isEmpty()) {
            payloadMap.put("applicationName", applicationName);
        } else {
            payloadMap.put("applicationName", "");
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }



    /**
     * 获取用户列表
     *
     * @param deviceName 设备名称
     */
    public String SOF_GetUserList(String deviceName) {
        // Sends the device name as given in a one-argument request; the raw response text is
        // returned.
        String jsonPayload = null;
        Map<String, String> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_GetUserList");
        payloadMap.put("deviceName", deviceName);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }


    /**
     *注销登录
     * @param deviceName 设备名称
     */
    public String SOF_LogOut(String deviceName) throws JsonProcessingException {
        // Sends the function name "SOF_LogOut", spelled differently from SOF_Logout below. It also
        // lets JsonProcessingException propagate instead of wrapping it.
        Map<String, String> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_LogOut");
        payloadMap.put("deviceName", deviceName);
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonPayload = objectMapper.writeValueAsString(payloadMap);
        return this.post(jsonPayload);
    }


    /**
     * 用户登录
     *
     * @param deviceName 设备名称
     * @param passWd 用户密码
     */
    public String SOF_Login(String deviceName, String passWd) {
        // The password is placed in the JSON body as given, with no length or content check at
        // this level.
        String jsonPayload = null;
        Map<String, String> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_Login");
        payloadMap.put("passWd", passWd);
        payloadMap.put("deviceName", deviceName);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }


    /**
     * 注销登录
     *
     * @param deviceName 设备名称
     */
    public String SOF_Logout(String deviceName) {
        // Request with function name "SOF_Logout" and the device name; the response text is
        // returned unparsed.
        String jsonPayload = null;
        Map<String, String> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_Logout");
        payloadMap.put("deviceName", deviceName);

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }


    /**
     * 获得指定设备**PIN** 码剩余重试次数
     *
     * @param deviceName 设备名称
     */
    public String SOF_GetPinRetryCount(String deviceName) {
        // The retry count comes back as raw response text, not as a number.
        String jsonPayload = null;
        Map<String, String> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_GetPinRetryCount");
        payloadMap.put("deviceName", deviceName);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }

    /**
     * 导出用户证书
     *
     * @param deviceName 设备名称
     * @param ContainerName 容器名称
     * @param keySpec 密钥类型
     */

    public String SOF_ExportUserCert(String deviceName,String ContainerName,int keySpec) {
        String jsonPayload = null;
        // Map<String,Object> lets keySpec be written as a JSON number rather than a string.
        Map<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_ExportUserCert");
        payloadMap.put("deviceName", deviceName);
        payloadMap.put("containerName", ContainerName);
        payloadMap.put("keySpec", keySpec);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }

    /** SOF_SetDigestMethod	设置摘要算法
     *
     * @param digestMethod  摘要算法常量，值为 SGD_SM3 或 SGD_SHA256
     */

    public String SOF_SetDigestMethod(int digestMethod) {
        // digestMethod is sent as a JSON number, e.g. SGD_SM3 becomes 1 and SGD_SHA256 becomes 4.
        String jsonPayload = null;
        Map<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_SetDigestMethod");
        payloadMap.put("digestMethod", digestMethod);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }

    public String SOF_SetUserID() {
        // Passing null makes this overload always send DefaultUserId.
        return this.SOF_SetUserID(null);
    }

    /**
     *
     * @param userID 签名用户ID,为空或不足16位时使用默认值
     */
    public String SOF_SetUserID(String userID) {
        String jsonPayload = null;
        Map<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_SetUserID");
        // For example, "abc" (3 characters) is replaced by DefaultUserId, while any ID of 16 or
        // more characters is sent unchanged.
        if (userID == null || userID.length() < 16) {
            payloadMap.put("userID",DefaultUserId);
        } else {
            payloadMap.put("userID", userID);
        }

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }


    /**
     * 获取证书信息
     *
     * @param base64EncodeCert base64编码的证书
     * @param type 信息类型,SGD_CERT_*常量
     */
    public String SOF_GetCertInfo(String base64EncodeCert,int type) {
        String jsonPayload = null;
        Map<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_GetCertInfo");
        // The certificate string is passed through untouched; type selects which field the service
        // returns.
        payloadMap.put("base64EncodeCert", base64EncodeCert);
        payloadMap.put("type", type);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }




    /**
     *枚举设备里的容器列表
     *
     * @param deviceName 设备名称
     */
    public String SOF_EnumCertContiner(String deviceName) {
        // The container list comes back as one raw string; any splitting of several names is left
        // to the caller.
        String jsonPayload = null;
        Map<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_EnumCertContiner");
        payloadMap.put("deviceName", deviceName);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }

    /**
     * 签名数据
     *
     * @param deviceName   设备名称
     * @param containerName  容器名称
     * @param inData      待签名数据
     * @param keySpec      密钥类型
     * @param inDataLen   待签名数据长度
     */
    public String SOF_SignData(String deviceName, String containerName,int keySpec, String inData, int inDataLen) {
        // inDataLen is sent as given and is not checked against the length of inData.
        String jsonPayload = null;
        Map<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_SignData");
        payloadMap.put("deviceName", deviceName);
        payloadMap.put("containerName",containerName);
        payloadMap.put("keySpec",keySpec);
        payloadMap.put("inData",inData);
        payloadMap.put("inDataLen",inDataLen);

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }


    /**
     *  获取设备信息
     *
     * @param deviceName  设备名称
     *
     * @param type 信息类型：SGD_DEVICE_SERIAL_NUMBER
     */
    public String SOF_GetDeviceInfo(String deviceName,int type) {
        // type is sent as a JSON number together with the device name; the answer is the raw
        // response text.
        String jsonPayload = null;

        Map<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("function", "SOF_GetDeviceInfo");
        payloadMap.put("deviceName", deviceName);
        payloadMap.put("type", type);

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            jsonPayload = objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return this.post(jsonPayload);
    }

}
