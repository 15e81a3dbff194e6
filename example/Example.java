import com.mirorio.mToken;

/**
 * Uses the library as a program does: finds the user on the inserted key, reads that user's
 * certificate values and signs a text. Arguments: the PIN and the text to sign.
 */
public class Example {

    public static void main(String[] args) {
        String pin = args[0];
        String text = args[1];
        mToken token = new mToken();
        String user = token.GetUserList();
        // 未找到用户时，其余各行都显示查找用户时的错误
        boolean found = user != null && !user.isEmpty();
        print(token, "User", user);
        print(token, "Certificate", found ? token.exportCert(user) : null);
        print(token, "Device serial number", found ? token.GetDeviceSerialNumber(user) : null);
        print(token, "Certificate serial number", found ? token.GetCertSerialNumber(user) : null);
        print(token, "Subject", found ? token.GetCertSubject(user) : null);
        print(token, "Not before", found ? token.GetCertNotBeforeTime(user) : null);
        print(token, "Valid until", found ? token.GetCertValidTime(user) : null);
        print(token, "Signature", found ? token.SignData(user, pin, text) : null);
    }

    // 结果为空时显示最后的错误
    private static void print(mToken token, String label, String value) {
        System.out.println(label + ": " + (value == null || value.isEmpty() ? token.GetLastError() : value));
    }
}
