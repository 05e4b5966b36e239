/*
 * Runs one of three jobs chosen by the first argument and prints the outcome to standard output.
 * "--send" passes host, port and text to f.a and prints its result. "--config" loads a
 * ConfigLoader and prints its properties. Any other first argument is taken as an attribute name,
 * and the remaining arguments are certificate files. Each file is parsed and its attribute
 * printed, then the CertificateUtils selection methods run over the file names and the parsed
 * certificates.
 */
import es.zensavia.transport.util.CertificateUtils;
import es.zensavia.transport.util.ConfigLoader;
import es.zensavia.transport.util.f;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Tries the library's jobs from the command line:
 * ATTRIBUTE FILE... (PEM or DER certificates), --send HOST PORT TEXT, or --config.
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: ATTRIBUTE FILE... | --send HOST PORT TEXT | --config");
        } else if (args[0].equals("--send")) {
            // Missing arguments and a port that is not a number fail inside this try, so they are
            // printed as errors rather than ending main.
            try {
                System.out.println(f.a(args[1], Integer.parseInt(args[2]), args[3]));
            } catch (final Exception | Error e) {
                System.out.println("error: " + e);
            }
        } else if (args[0].equals("--config")) {
            try {
                final ConfigLoader loader = new ConfigLoader();
                loader.load();
                System.out.println(loader.properties());
            } catch (final Exception | Error e) {
                System.out.println("error: " + e);
            }
        } else {
            // The file paths double as the subject names, so the output of selectValid, containing
            // and filter names files.
            final String[] subjects = Arrays.copyOfRange(args, 1, args.length);
            final X509Certificate[] certificates = new X509Certificate[subjects.length];
            for (int c = 0; c < subjects.length; c++) {
                // Each file must hold one certificate; a read or parse failure is not caught here
                // and leaves main through its throws clause.
                try (InputStream in = new FileInputStream(subjects[c])) {
                    certificates[c] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                }
                try {
                    System.out.println(subjects[c] + ": " + args[0] + " = " + CertificateUtils.getAttribute(certificates[c], args[0]));
                } catch (final IllegalStateException e) {
                    System.out.println(subjects[c] + ": " + args[0] + " absent");
                }
            }
            System.out.println("selectValid: " + CertificateUtils.selectValid(subjects, certificates));
            System.out.println("containing: " + Arrays.toString(CertificateUtils.containing(subjects, certificates)));
            System.out.println("filter(false): " + Arrays.toString(CertificateUtils.filter(subjects, certificates, false)));
        }
    }
}
