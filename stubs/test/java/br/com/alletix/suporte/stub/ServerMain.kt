/*
 * Starts the server stand-in (StubServer, a stand-in for the product's server) alone and waits:
 * mvn -q test-compile exec:java -Dexec.mainClass=br.com.alletix.suporte.stub.ServerMainKt [-Dstub.port=8088]
 */
package br.com.alletix.suporte.stub

fun main() {
    val url = StubServer().start(System.getProperty("stub.port")?.toInt() ?: 0)
    println("SERVER: $url")
    Thread.currentThread().join()
}
