/*
 * Decompresses .lzma data with LZMAInputStream and writes the decoded bytes to standard output. It
 * reads standard input when no arguments are given, or else each named file in turn, so their
 * outputs are concatenated. One 8 KiB buffer is reused for every copy, and name tracks the current
 * source so each error handler can report it before exiting with status 1.
 */
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

//
// LZMADecDemo
//
// Usage:
// java LZMADecDemo file1.lzma file2.lzma ... > concatenated
//
// With no arguments, the .lzma data is read from standard input.

class LZMADecDemo {
	public static void main(String[] args) {
		int i = 0;
		byte[] buf = new byte[8192];
		String name = null;

		try {
			if (args.length == 0) {
				name = "standard input";
				InputStream in = new LZMAInputStream(System.in);

				while (true) {
					int len = in.read(buf);
					if (len == -1)
						break;

					System.out.write(buf, 0, len);
				}

				return;
			}

			while (i < args.length) {
				name = args[i];
				InputStream in = new FileInputStream(name);

				try {
					in = new BufferedInputStream(in);
					in = new LZMAInputStream(in);

					while (true) {
						int len = in.read(buf);
						if (len == -1)
							break;

						System.out.write(buf, 0, len);
					}
				} finally {
					// Runs whether or not decoding throws, so the file's stream chain is closed
					// before moving to the next file or to a handler.
					in.close();
				}

				++i;
			}
		} catch (FileNotFoundException e) {
			System.err.println("LZMADecDemo: Cannot open " + name + ": " +
										e.getMessage());
			System.exit(1);
		} catch (EOFException e) {
			System.err.println("LZMADecDemo: Unexpected end of input on "
										+ name);
			System.exit(1);
		} catch (IOException e) {
			System.err.println("LZMADecDemo: Error decompressing from "
										+ name + ": " + e.getMessage());
			System.exit(1);
		}
	}
}
