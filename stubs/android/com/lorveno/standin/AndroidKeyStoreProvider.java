// Stand-in for the device's Android keystore (the security provider "AndroidKeyStore"), which a
// device has and Robolectric lacks: only what the app calls, a key store of secret keys and an AES
// key generator that files each key under its KeyGenParameterSpec's alias. The keys stay in this
// object's memory, in this process. The host registers it (the tests' AppHost does).
package com.lorveno.standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreProvider extends Provider {

	private final Map<String, Key> mKeys = new ConcurrentHashMap<String, Key>();

	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "Stand-in for the device's Android keystore");
		putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Store();
			}
		});
		putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Generator();
			}
		});
	}

	private class Generator extends KeyGeneratorSpi {
		private String mAlias;
		private SecureRandom mRandom = new SecureRandom();

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			// Only the alias is read from the spec; its key size, purposes and other limits go
			// unused, whereas Android's keystore sets them on the key and enforces them.
			mAlias = ((KeyGenParameterSpec) params).getKeystoreAlias();
			if (random != null) {
				mRandom = random;
			}
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[32];
			mRandom.nextBytes(bytes);
			// The key is an ordinary SecretKeySpec of 256 bits held in memory, so getEncoded gives
			// its bytes; keys of Android's keystore stay inside it and give null there.
			SecretKey key = new SecretKeySpec(bytes, "AES");
			mKeys.put(mAlias, key);
			return key;
		}
	}

	private class Store extends KeyStoreSpi {
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return mKeys.get(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return mKeys.containsKey(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(mKeys.keySet());
		}

		@Override
		public int engineSize() {
			return mKeys.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return mKeys.containsKey(alias);
		}

		@Override
		public void engineDeleteEntry(String alias) {
			mKeys.remove(alias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException("keys are made by the key generator");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("keys are made by the key generator");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("no certificates here");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("the keys stay in memory");
		}
	}
}
