/*
 * Runs startup checks on the app's own install, then starts the Load activity and finishes itself.
 * onCreate calls checkSignature, which hashes each signing certificate from getSignatures and
 * compares the hash with reference text rebuilt from pairs of Base64 strings. It then checks the
 * installer package, the debuggable flag and build properties that suggest an emulator. Each
 * failed check sets bad and writes its own key into a Bundle. That Bundle is attached to the Load
 * intent only when at least one check failed, so a clean run passes no extras.
 */
package com.allelio.cashreceipt.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.allelio.cashreceipt.ThisApp;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Splash extends AppCompatActivity  {

    /**
     * Below API 28 this reads the legacy signatures; from API 28 it reads the APK content signers
     * from SigningInfo. It returns null if the app's own package cannot be found; the for-each in
     * checkSignature then throws, and its outer catch turns that into the result 1.
     */
    private Signature[] getSignatures() {
        try {
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT < 28) {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                return packageInfo.signatures;
            } else {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                return signingInfo.getApkContentsSigners();
            }

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }




    // Returns 254 when the SHA-256 signing hash matches, 127 when the SHA-1 hash matches, otherwise 1.
    private int  checkSignature() {
        // Each expected digest text is the byte-wise XOR of two decoded strings, so neither
        // literal alone matches a hash.
        String sig1 = "bp_n6PhzeJEi0KNOlCGO9gtgvXRb2380IAc1v178Q-UUY3IeFVbzE5XanWs";
        String sig2 = "BaaXmaEJTqNI5vR-4mLssVkK5RwegihzQ3Vx6hOYF70gCAZKZRSwa9qW6lY";
        String sig3 = "VB0I8mluYJJsUOyDAeQqw0GQk6HZJ-NVYnE7cg";
        String sig4 = "ZH9jtlENFqI8M5bhUIx_gSOkxZewFpsQLggDTw";
        try {
            // Flag 11 is URL_SAFE, NO_WRAP and NO_PADDING combined, matching the '-' and '_'
            // characters and the missing '=' in the literals.
            byte[] xored1 = Base64.decode(sig1, 11);
            byte[] xored2 = Base64.decode(sig2, 11);
            // The XOR loop reads both arrays up to this length, so the pair must decode to the
            // same length; otherwise the index exception falls to the outer catch and the result
            // is 1.
            byte[] sig256 = new byte[Math.max(xored1.length, xored2.length)];

            byte[] xored3 = Base64.decode(sig3, 11);
            byte[] xored4 = Base64.decode(sig4, 11);
            byte[] sig128 = new byte[Math.max(xored3.length, xored4.length)];

            // Signers are tried in order, and for each one SHA-256 is compared before SHA-1; the
            // first match returns at once.
            for(Signature sgn : getSignatures()) {
                MessageDigest sha256 = MessageDigest.getInstance("SHA256");
                sha256.update(sgn.toByteArray());
                for (int i = 0; i < sig256.length; ++i) {
                    sig256[i] = (byte) (xored1[i] ^ xored2[i]);
                }
                try {
                    String pkcs7 = new String(sig256, "UTF-8");
                    // DEFAULT Base64 output ends with a newline, which is why the reference text
                    // has "\n" appended before the equality test.
                    String given256 = Base64.encodeToString(sha256.digest(), 0);
                    if (android.text.TextUtils.equals(android.text.TextUtils.concat(pkcs7, "\n").toString(), given256))
                        return 0xfe;
                } catch (UnsupportedEncodingException ignore) {}

                MessageDigest sha128 = MessageDigest.getInstance("SHA1");
                sha128.update(sgn.toByteArray());
                for (int i = 0; i < sig128.length; ++i) {
                    sig128[i] = (byte) (xored3[i] ^ xored4[i]);
                }
                try {
                    String pkcs7 = new String(sig128, "UTF-8");
                    String given128 = Base64.encodeToString(sha128.digest(), 0);
                    if ( android.text.TextUtils.equals(android.text.TextUtils.concat(pkcs7, "\n").toString(), given128) )
                        return 0x7f;
                } catch (UnsupportedEncodingException ignore) {}
            }
        }catch (Exception e) {}
        // Reached when no signer matches either hash or when anything above throws.
        return 0x01;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean bad = false;
        Bundle bundle = new Bundle();
        int checksig = checkSignature();
        // Only the result 1 falls below 0x7f, so both the SHA-1 match (127) and the SHA-256 match
        // (254) count as a pass.
        if ( checksig < 0x7f ) {
            bad = true;
            bundle.putString("signature","NOK2");
        }

        try {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                String installer = pm.getInstallerPackageName(getPackageName());
                // A null or empty installer becomes "unknown", which then fails the prefix test
                // and is recorded under "installer".
                if (android.text.TextUtils.isEmpty(installer))
                    installer = "unknown";
                if (!installer.startsWith("com.android.vending")) {
                    bad = true;
                    bundle.putString("installer", installer);
                }
            } else {
                bad = true;
                bundle.putString("installer", "sideload");
            }

        } catch (Exception swallow) {
            swallow.printStackTrace();
        }


        // The flag is read from the application object's ApplicationInfo, not from this activity.
        if ( (ThisApp.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
            bad = true;
            bundle.putString("debug","on");

        }

        // isemulator is the OR of all the conditions. The block below records which conditions
        // matched as a "|"-separated tag, but the else-if chains keep only the first matching
        // FINGERPRINT prefix and the first matching MODEL substring. For example, FINGERPRINT
        // "generic_x86" with MODEL "Android SDK built for x86", and no other matches, gives
        // "|generic1|Android SDK built for x86|".
        boolean isemulator = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
        if ( isemulator ) {
            String emulator = "|";


            if ( Build.FINGERPRINT.startsWith("generic") ) emulator += "generic1|";
            else
                if ( Build.FINGERPRINT.startsWith("unknown") ) emulator += "unknown|";

            if ( Build.MODEL.contains("google_sdk") ) emulator += "google_sdk1|";
            else
                if ( Build.MODEL.contains("Emulator") ) emulator += "Emulator|";
            else
                if ( Build.MODEL.contains("Android SDK built for x86") )
                    emulator += "Android SDK built for x86|";

            if ( Build.MANUFACTURER.contains("Genymotion") ) emulator += "Genymotion|";
            if ( Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") )
                emulator += "generic2|";

            if ( "google_sdk".equals(Build.PRODUCT) ) emulator += "google_sdk2|";

            bad = true;
            bundle.putString("emulator", emulator );

        }

        // Load is always started. The extras go with it only when bad is set, and finish takes
        // Splash off the back stack.
        Intent intent1 = new Intent(this, Load.class);
        if ( bad )  intent1.putExtras(bundle);
        startActivity(intent1);

        finish();
    }
}
