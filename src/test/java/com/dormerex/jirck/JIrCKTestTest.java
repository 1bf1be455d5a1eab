/*
 * Runs JIrCKTest.main against a KeyStandIn with a fixed ID and checks what it prints to standard
 * output.
 */
package com.dormerex.jirck;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import standin.KeyStandIn;

/** JIrCKTest reads a key's status over the infrared link. */
public class JIrCKTestTest {
  @Test
  public void printsKeyIdAndStatus() throws Exception {
    KeyStandIn key = new KeyStandIn("--id", "0012AB34").start();
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // Autoflush sends every print into captured before it is read.
    System.setOut(new PrintStream(captured, true));
    try {
      JIrCKTest.main(new String[0]);
    } finally {
      // Done in finally so a failing main leaves neither the redirect nor the key running.
      System.setOut(out);
      key.stop();
    }
    String printed = captured.toString();
    assertTrue(printed, printed.matches("(?s)Connecting\\s+Waiting\\s+.*"));
    assertTrue(printed, printed.contains("status request"));
    // 1223476 is 0x12AB34, the ID given to the key, read as a number.
    assertTrue(printed, printed.contains("the key ID long is: 1223476") && printed.contains("\n6c181012ffffffab34"));
    assertTrue(printed, printed.endsWith("Done\n"));
  }
}
