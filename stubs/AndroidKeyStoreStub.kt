// Stand-in for the Android Keystore, a device facility Robolectric doesn't supply: the JCA provider
// "AndroidKeyStore", whose AES keys stay in one in-memory keystore; the cipher work is the JDK's.
package com.example.wgapplink

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.security.Provider
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi

// The one store behind every KeyStore.getInstance; load(null) leaves it as it is.
private val store = object : BcKeyStoreSpi.Std() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

/** Install with Security.addProvider(AndroidKeyStoreStub()). */
class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1", "Android Keystore stand-in") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "", null, null) {
            override fun newInstance(constructorParameter: Any?) = store
        })
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        // Without a spec there is no alias, and generateKey fails.
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}

        // A JDK key of the spec's size, kept under its alias as on a device.
        override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance("AES")
            .apply { if (spec.keySize > 0) init(spec.keySize) }.generateKey()
            .also { store.engineSetKeyEntry(spec.keystoreAlias, it, null, null) }
    }
}
