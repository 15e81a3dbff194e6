/*
 * Wraps a TokenPlugin to find a hardware key, read its signing certificate and user name, and sign
 * data or report certificate and device details for that user. GetUserList takes the first
 * enumerated device and its first container, exports the certificate with key spec 1, reads the
 * user name from it, and caches the name, device, container and certificate together. Each other
 * public method takes a user name and calls GetUserList again unless the cache already holds that
 * exact String object. It then works from the cached values. Failures return an empty string, and
 * GetLastError gives the text last recorded by the plugin.
 */
package com.mirorio;

import com.mirorio.mplugin.TokenPlugin;
import com.mirorio.mplugin.aip.mTokenPlugin;
import com.mirorio.util.Jdk7Base64;

import java.nio.charset.StandardCharsets;

public class mToken {

    // UKey对象 缓存
    private String cache_userName		    = null; 	//缓存获取用户名时的用户名
    private String cache_containerName	    = null;	    //缓存容器名称,与用户名对应
    private String cache_deviceName		    = null;     //缓存设备名称,与用户名对应
    private String cache_signatureCert	    = null;     //签名证书,与用户名对应
    private String cache_encryptionCert	    = null;    //加密证书,与用户名对应此时为空

    /**
     * One plugin per mToken; it also holds the error text that SetLastError writes and
     * GetLastError reads, so errors from every method land in the same place.
     */
    private TokenPlugin tokenPlugin			= new TokenPlugin();

    /**
     * Clears all five cached values together, so a GetUserList that fails partway leaves no
     * device, container or certificate from an earlier key for the other methods to use.
     */
    private void cleanCache(){
        cache_userName			= null;
        cache_containerName	    = null;
        cache_deviceName		= null;
        cache_signatureCert	    = null;
        cache_encryptionCert	= null;
    }

    /**
     *
     * @return userName
     */
    public String GetUserList(){
        // The steps run in a chain: load library, device name, device instance, container, signing
        // certificate (key spec 1), user name. Any failed step returns at once with the cache
        // still cleared, so the next call to any method enumerates again.
        boolean ret 		= false;
        String m_deviceName	= "";	//设备名称
        String m_userName	= "";   //用户名称
        String m_containerName 	= "";  //容器名称
        String m_rtn 		= "";
        String m_cert		= "";
        //清理缓存
        this.cleanCache();
        //加载动态库
        ret = tokenPlugin.SOF_LoadLibrary();
        // m_deviceName is still "" at this point, so this also returns an empty string.
        if(!ret){return m_deviceName;}

        //枚举设备
        m_deviceName = tokenPlugin.SOF_EnumDevice();
        if(m_deviceName == null || m_deviceName.isEmpty()) {return "";}

        //获得设备单例
        ret = tokenPlugin.SOF_GetDeviceInstance(m_deviceName);
        if(!ret){ return "";}

        //枚举每个设备里的容器
        m_containerName= tokenPlugin.SOF_EnumCertContiner(m_deviceName);
        if(m_containerName == null || m_containerName.isEmpty()) {return "";}

        // A container list is cut at its first "||", so the first container is used. For example,
        // "c1||c2" becomes "c1".
        if(m_containerName.contains("||")){m_containerName = m_containerName.split("\\|\\|")[0];}

        //获取用户签名证书
        m_cert = tokenPlugin.SOF_ExportUserCert(m_deviceName,m_containerName,1);
        if(m_cert == null || m_cert.isEmpty()) {return "";}

        //获取用户名称
        m_userName = tokenPlugin.GetUserName(m_cert);
        // Returns the null or empty value unchanged and leaves the cache empty, so callers
        // comparing against a requested name see a failure.
        if(m_userName == null || m_userName.isEmpty()) {return m_userName;}

        //存储cache_userName,以及对应的证书、容器名称、设备名称 后续函数会使用到cache_userName，后续函数可以使用GetUserList函数返回的用户名作为参数
        this.cache_signatureCert = m_cert;
        this.cache_userName = m_userName;
        this.cache_containerName = m_containerName;
        this.cache_deviceName = m_deviceName;
        return m_userName;
    }

    /**
     *签名
     * @param userName
     * @param passWd
     * @param data
     * @return
     */
    public String SignData(String userName,String passWd, String data){
        // Validates the arguments and refreshes the cache if needed. It then loads the library,
        // gets the device instance and logs in with passWd. Next it sets the SM3 digest and the
        // default user ID, signs the Base64 of the UTF-8 data with key spec 1, and logs out.
        // Failures before login return without logging out.
        String signData		= "";
        String cur_userName = "";   //当前用户名,cache_userName的临时变量,用于判断是否更新过缓存
        String b64Data		= "";
        //检查用户名，密码，数据 参数有效性
        if(userName == null || userName.isEmpty()) { tokenPlugin.SetLastError("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a");return "";}
        // Only the lower bound of six characters is checked here; a longer password of any length
        // passes.
        if(passWd == null	|| passWd.length()<6)  { tokenPlugin.SetLastError("Ukey\u5bc6\u7801\u5fc5\u987b\u4e3a6~16\u4f4d\uff01"); return "";}
        if(data == null		|| data.isEmpty())      { tokenPlugin.SetLastError("\u7b7e\u540d\u5931\u8d25\uff0c\u5f85\u7b7e\u540d\u539f\u6587\u4e0d\u80fd\u4e3a\u7a7a"); return "";}
        //检查是否更新了cache_userName
        if(null == this.cache_userName || userName != this.cache_userName){
            cur_userName = this.GetUserList() ;
            //未获得用户列表
            if(cur_userName== null  || cur_userName.isEmpty() || !cur_userName.equals(userName)) { return ""; }
        }
        //加载动态库
        if(!tokenPlugin.SOF_LoadLibrary()){return "";}
        //获取设备实例
        if(!tokenPlugin.SOF_GetDeviceInstance(this.cache_deviceName)) {return "";}
        //用户登录
        if(!tokenPlugin.SOF_Login(this.cache_deviceName, passWd)) { return "";}
        //设置摘要算法
        if(!tokenPlugin.SOF_SetDigestMethod(mTokenPlugin.SGD_SM3)){ tokenPlugin.SOF_Logout(this.cache_deviceName); return "" ;}
        //设置UserID;
        if(!tokenPlugin.SOF_SetUserID()){tokenPlugin.SOF_Logout(this.cache_deviceName); return "";}
        //待签名数据 base64编码
        b64Data = Jdk7Base64.encode(data.getBytes(StandardCharsets.UTF_8));
        //签名
        signData = tokenPlugin.SOF_SignData(this.cache_deviceName,this.cache_containerName,1,b64Data);
        // Every successful login ends in a logout. Its result is ignored, and signData is returned
        // even when empty.
        tokenPlugin.SOF_Logout(this.cache_deviceName);
        return signData;
    }

    /**
     * 导出证书
     * @param userName
     * @return
     */
    public String exportCert(String userName){
        //参数有效性检查
        String cur_userName = ""; //当前用户名,cache_userName的临时变量,用于判断是否更新过缓存
        // Unlike the other getters, an empty user name returns here without recording an error.
        if(userName == null || userName.isEmpty()) { return ""; }
        //检查是否更新过cache_userName
        if(null == this.cache_userName || userName != this.cache_userName){
            cur_userName = this.GetUserList();
            //未获得用户列表
            if(cur_userName== null || cur_userName.isEmpty() || !cur_userName.equals(userName)){
                tokenPlugin.SetLastError("\u672a\u68c0\u6d4b\u5230\u7528\u6237\u201c"+userName+"\u201d\u5bf9\u5e94\u7684UKey\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5df2\u63d2\u5165\u8ba1\u7b97\u673a\uff01");
                return "";
            }
        }
        // On a cache hit the certificate comes straight from the cache without touching the
        // device.
        return this.cache_signatureCert;
    }

    /**
     * 获取Ukey设备序列号
     * @param userName
     * @return
     */
    public String GetDeviceSerialNumber(String userName){
        String cur_userName = ""; //当前用户名,cache_userName的临时变量,用于判断是否更新过缓存
        //参数有效性检查
        if(userName == null || userName.isEmpty()) { tokenPlugin.SetLastError("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a"); return ""; }

        //检查是否更新过cache_userName
        if(null == this.cache_userName || userName != this.cache_userName){
            cur_userName = this.GetUserList() ;
            //未获得用户列表
            if(cur_userName== null || cur_userName.isEmpty() || !cur_userName.equals(userName)){
                tokenPlugin.SetLastError("\u672a\u68c0\u6d4b\u5230\u7528\u6237\u201c"+userName+"\u201d\u5bf9\u5e94\u7684UKey\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5df2\u63d2\u5165\u8ba1\u7b97\u673a\uff01");
                return "";
            }
        }
        // The serial number is read through the cached device name, while the certificate getters
        // below work from the cached certificate.
        return  tokenPlugin.GetDeviceSerialNumber(this.cache_deviceName);
    }

    /**
     * 获取证书序列号
     * @param userName
     * @return
     */
    public String GetCertSerialNumber(String userName){
        String cur_userName = ""; //当前用户名,cache_userName的临时变量,用于判断是否更新过缓存
        //参数有效性检查
        if(userName == null || userName.isEmpty()) {tokenPlugin.SetLastError("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a"); return "";}

        //检查是否更新过cache_userName
        if(null == this.cache_userName || userName != this.cache_userName){
            cur_userName = this.GetUserList();
            //未获得用户列表
            if(null == cur_userName || cur_userName.isEmpty() || !cur_userName.equals(userName)){
                tokenPlugin.SetLastError("\u672a\u68c0\u6d4b\u5230\u7528\u6237\u201c"+userName+"\u201d\u5bf9\u5e94\u7684UKey\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5df2\u63d2\u5165\u8ba1\u7b97\u673a\uff01");
                return "";
            }
        }
        // Read from the cached signing certificate; after a refresh this is the certificate
        // exported with key spec 1.
        return tokenPlugin.GetCertSerialNumber(this.cache_signatureCert);
    }

    /**
     * 获取证书主题
     * @param userName
     * @return
     */
    public String GetCertSubject(String userName){
        String cur_userName = ""; //当前用户名,cache_userName的临时变量,用于判断是否更新过缓存
        //参数有效性检查
        if(userName==null || userName.isEmpty()){tokenPlugin.SetLastError("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a"); return "";}

        //检查是否更新过cache_userName
        if(null== this.cache_userName || userName != this.cache_userName){
            cur_userName = this.GetUserList();
            //未获得用户列表
            if(cur_userName== null || cur_userName.isEmpty() || !cur_userName.equals(userName)){
                tokenPlugin.SetLastError("\u672a\u68c0\u6d4b\u5230\u7528\u6237\u201c"+userName+"\u201d\u5bf9\u5e94\u7684UKey\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5df2\u63d2\u5165\u8ba1\u7b97\u673a\uff01");
                return "";
            }
        }
        // Also taken from the cached signing certificate, so subject and serial number always
        // describe the same certificate.
        return tokenPlugin.GetCertSubject(this.cache_signatureCert);
    }

    /**
     * 获取生效时间
     * @param userName
     * @return
     */
    public String GetCertNotBeforeTime(String userName){
        String cur_userName = ""; //当前用户名,cache_userName的临时变量,用于判断是否更新过缓存
        //参数有效性检查
        if(userName == null || userName.isEmpty()) {tokenPlugin.SetLastError("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a"); return ""; }

        //检查是否更新过cache_userName
        if(null ==this.cache_userName || userName != this.cache_userName){
            cur_userName = this.GetUserList();
            //未获得用户列表
            if(cur_userName== null || cur_userName.isEmpty() || !cur_userName.equals(userName)){
                tokenPlugin.SetLastError("\u672a\u68c0\u6d4b\u5230\u7528\u6237\u201c"+userName+"\u201d\u5bf9\u5e94\u7684UKey\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5df2\u63d2\u5165\u8ba1\u7b97\u673a\uff01");
                return "";
            }
        }
        // Same cached certificate as the other getters; an empty string means the refresh failed,
        // and the reason is in GetLastError.
        return tokenPlugin.GetCertNotBeforeTime(this.cache_signatureCert);
    }

    /**
     *获取证书有效期
     * @param userName
     * @return
     */
    public String GetCertValidTime(String userName){
        //参数有效性检查
        String cur_userName = "";  //当前用户名,cache_userName的临时变量,用于判断是否更新过缓存
        if(userName==null || userName.isEmpty()){ tokenPlugin.SetLastError("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a"); return ""; }

        //检查是否更新过cache_userName
        if(null==this.cache_userName || userName != this.cache_userName){
            cur_userName = this.GetUserList();
            //未获得用户列表
            if(cur_userName== null || cur_userName.isEmpty() || !cur_userName.equals(userName)){
                tokenPlugin.SetLastError("\u672a\u68c0\u6d4b\u5230\u7528\u6237\u201c" + userName + "\u201d\u5bf9\u5e94\u7684UKey\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5df2\u63d2\u5165\u8ba1\u7b97\u673a\uff01");
                return "";
            }
        }
        // Like the other getters, the only device work here is the GetUserList refresh; the value
        // itself comes from the cached certificate.
        return tokenPlugin.GetCertValidTime(this.cache_signatureCert);
    }
    /**
     * Returns the text last set through the shared tokenPlugin, whether by this class's checks or
     * by the plugin's own calls.
     */
    public String GetLastError(){
        return tokenPlugin.GetLastError();
    }


}
