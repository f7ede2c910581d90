package com.ralverio.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * {@link KeyStore}に信頼するサーバ証明書を設定するためのユーティリティ.
 */
public class KeyStoreUtil {

  /**
   * {@link KeyStore}のインスタンスを生成.
   * @return 信頼するサーバ証明書を設定する{@link KeyStore}のインスタンス
   * @throws IOException {@link KeyStore#load(InputStream, char[])}呼び出し時に初期化が失敗した場合
   * @throws KeyStoreException {@link KeyStore#getInstance(String)}呼び出し時に初期化が失敗した場合
   * @throws NoSuchAlgorithmException {@link KeyStore#load(InputStream, char[])}呼び出し時に初期化が失敗した場合
   * @throws CertificateException {@link KeyStore#load(InputStream, char[])}呼び出し時に初期化が失敗した場合
   */
  public static KeyStore createKeyStore() throws IOException, KeyStoreException,
      NoSuchAlgorithmException, CertificateException {
    // Returns an empty "BKS" store. Certificates are added with addCertificate.
    KeyStore keyStore;
    keyStore = KeyStore.getInstance("BKS");
    // Loading from null initialises an empty store. Entries cannot be set before load.
    keyStore.load(null);
    return keyStore;
  }

  /**
   * {@link KeyStore}に信頼するサーバ証明書を追加.
   * @param keyStore 信頼するサーバ証明書を設定する{@link KeyStore}のインスタンス
   * @param in X.509エンコードされたサーバ証明書のストリーム
   * @throws KeyStoreException {@link KeyStore#setCertificateEntry(String, java.security.cert.Certificate)}呼び出し時に失敗した場合
   * @throws CertificateException サーバ証明書の解析時にエラーが発生した場合
   */
  public static void addCertificate(KeyStore keyStore, InputStream in) throws KeyStoreException,
      CertificateException {
    try {
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
      X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(in);
      // The subject DN is the alias, so a second certificate with the same subject replaces the
      // first.
      keyStore.setCertificateEntry(cert.getSubjectDN().getName(), cert);
    } finally {
      try {
        // The stream is closed even when parsing fails, so callers must not reuse it. A close
        // failure is only logged.
        in.close();
      } catch (IOException e) {
        Log.d("KeyStoreUtil", e.toString());
      }
    }
  }
}
