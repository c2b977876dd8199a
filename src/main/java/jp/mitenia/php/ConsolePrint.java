/*
 * Prints a message received from a PHP script to standard output.
 */
package jp.mitenia.php;

public class ConsolePrint {

	public synchronized static void setMessage(String msg) {
		System.out.println("--- from PHP Script [ " + msg + " ]");
	}
	
	
}
