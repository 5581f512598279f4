/*
 * Makes a fresh RSA key pair for "localhost" with the JDK's keytool and loads it into a server
 * SSLContext. It then installs, as the JVM-wide default, a client SSLContext whose only trusted
 * certificate is that key's. Because the default is shared by the whole JVM, each instance must be
 * paired with a restore call.
 */
package shared.Connections;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A key for "localhost" made by keytool at run time, for test servers. The client side trusts it
 * through the default SSLContext until restore() puts the old default back.
 */
public class LocalTls {
    /**
     * Holds the key managers only; with null trust managers it uses the platform's defaults.
     */
    public final SSLContext server;
    /**
     * Captured before the default is replaced, so restore can put it back.
     */
    private final SSLContext previousDefault;

    public LocalTls(File dir) throws Exception {
        File file = new File(dir, "server.p12");
        char[] pass = "changeit".toCharArray();
        // SAN=dns:localhost lets hostname checks pass for "localhost" and fail for other names.
        // inheritIO sends keytool's output to this console.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", "changeit").inheritIO().start();
        // Any nonzero keytool exit fails here, before the default SSLContext is touched.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);

        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store.
        trust.load(null, null);
        // The generated certificate becomes the only trusted entry.
        trust.setCertificateEntry("server", keys.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        // With null key managers the client presents no certificate of its own.
        client.init(null, tmf.getTrustManagers(), null);
        previousDefault = SSLContext.getDefault();
        SSLContext.setDefault(client);
    }

    public void restore() {
        SSLContext.setDefault(previousDefault);
    }
}
