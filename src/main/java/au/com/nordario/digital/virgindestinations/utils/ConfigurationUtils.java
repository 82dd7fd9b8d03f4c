/*
 * Decides once per process whether the app is signed with a debug key by inspecting its signing
 * certificates, and caches the answer in a static field.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils {
    /**
     * Subject name of the certificate in the standard Android debug keystore.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Null means not yet computed. Every return path stores true or false before leaving, so later
     * calls skip the package lookup.
     */
    private static Boolean _isDevelopmentBuild = null;

    public static boolean isDevelopmentBuild(Context context) {
        if (_isDevelopmentBuild == null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature signatures[] = packageInfo.signatures;

                // An app with no signatures at all counts as a development build.
                if (signatures == null || signatures.length == 0) {
                    return _isDevelopmentBuild = true;
                }

                for (Signature signature : signatures) {
                    // A signature whose hashCode equals this fixed value counts as development
                    // without its certificate being parsed.
                    if (signature.hashCode() == 348984625) {
                        return _isDevelopmentBuild = true;
                    }

                    try {
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                        if (certificate.getSubjectX500Principal().equals(DEBUG_DN)) {
                            return _isDevelopmentBuild = true;
                        }
                    } catch (CertificateException e) {}
                }

                _isDevelopmentBuild = false;
            } catch (PackageManager.NameNotFoundException e) {
                _isDevelopmentBuild = false;
            }
        }

        return _isDevelopmentBuild;
    }
}
