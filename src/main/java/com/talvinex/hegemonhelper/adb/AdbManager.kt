package com.talvinex.hegemonhelper.adb

import android.content.Context
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The app's one ADB connection to the TV, shared by all wizard steps. Its RSA key and self-signed
 * certificate are made once and kept in the app's private files, so a pairing holds across restarts.
 */
class AdbManager private constructor(context: Context) : AbsAdbConnectionManager() {
    private val keyFile = File(context.filesDir, "adb_key")
    private val certificateFile = File(context.filesDir, "adb_cert")
    private val privateKey: PrivateKey
    private val certificate: Certificate

    init {
        if (keyFile.exists() && certificateFile.exists()) {
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
            certificate = certificateFile.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        } else {
            val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val name = X500Name("CN=$DEVICE_NAME")
            val now = System.currentTimeMillis()
            val holder = JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), Date(now), Date(now + VALIDITY_MS), name, keys.public
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
            privateKey = keys.private
            certificate = JcaX509CertificateConverter().getCertificate(holder)
            keyFile.writeBytes(privateKey.encoded)
            certificateFile.writeBytes(certificate.encoded)
        }
    }

    override fun getPrivateKey() = privateKey

    override fun getCertificate() = certificate

    override fun getDeviceName() = DEVICE_NAME

    /** Runs [command] in the connected TV's shell and returns all that it printed. */
    @Synchronized
    fun shell(command: String): String =
        openStream("shell:$command").use { String(it.openInputStream().readBytes()) }

    companion object {
        private const val DEVICE_NAME = "HegemonHelper"
        private const val VALIDITY_MS = 30L * 365 * 24 * 60 * 60 * 1000

        @Volatile private var instance: AdbManager? = null

        fun get(context: Context): AdbManager = instance ?: synchronized(this) {
            instance ?: AdbManager(context.applicationContext).also { instance = it }
        }
    }
}
