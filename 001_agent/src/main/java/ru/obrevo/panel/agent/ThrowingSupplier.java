/*
 * Supplier whose body may throw I/O, interruption, keystore or certificate checked exceptions, so
 * lambdas can throw them.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

@FunctionalInterface
interface ThrowingSupplier {
    Object run() throws IOException, InterruptedException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException;
}
