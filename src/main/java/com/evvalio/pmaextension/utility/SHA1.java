package com.evvalio.pmaextension.utility;

/**
 * A class to perform SHA-1 hashing of byte arrays.
 **/

public class SHA1  {

	/* Constants */

	// length of the message digest hash (SHA-1)
	private static final int hashDigestLength = 20;

	// length of the data block in bytes
	private static final int hashBlockLength = 64;

	// SHA-1 initialization values
	private static final int cH0 = 0x67452301;
	private static final int cH1 = 0xefcdab89;
	private static final int cH2 = 0x98badcfe;
	private static final int cH3 = 0x10325476;
	private static final int cH4 = 0xc3d2e1f0;

	// SHA-1 constant values for each stage
	private static final int cK0 = 0x5a827999;
	private static final int cK1 = 0x6ED9EBA1;
	private static final int cK2 = 0x8f1bbcdc;
	private static final int cK3 = 0xca62c1d6;


	/* Public methods */

	/**
	 * Produce a hash digest for the data in the specified byte array.
	 *
	 * @param messageData	a byte array containing the data
	 * @param mLen			the number of bytes of data in messageData that are to be hashed
	 * @return				a byte array containing the hashed digest
	 **/

	public byte[] getHashDigest(final byte[] messageData, final int mLen)  {

		/* Note that the input data is not altered by this method */

		int numIterations = (mLen + 8) / hashBlockLength + 1;

		// create hash input message block buffer, initialized to zeros
		byte[] hashMessage = new byte[numIterations * hashBlockLength];

		// add the message
		System.arraycopy(messageData, 0, hashMessage, 0, mLen);

		// append single 1 at the end of the data
		hashMessage[mLen] = (byte)0x80;

		// store the message length in bits in the last four bytes - Java will ignore overflow
		int[] messageLength = new int[1];
		byte[] buffer = new byte[hashDigestLength];
		messageLength[0] = 8 * mLen;
		buffer = makeByteArray(messageLength, 1);
		// Writes the low 32 bits of the bit length, big-endian, into the last four bytes. The four
		// bytes before them stay zero as the high half of the 64-bit length field. The block count
		// leaves room for the 0x80 byte and this field: mLen 55 gives one block (55 + 1 + 8 = 64),
		// while mLen 56 gives two.
		System.arraycopy(buffer, 0, hashMessage, numIterations * hashBlockLength - 4, 4);

		int[] h = new int[5];
		int[] w = new int[80];
		// makeIntArray reads 80 bytes, so this buffer holds one 64-byte block followed by 16 bytes
		// that always stay zero.
		buffer = new byte[80];

		// Initialise the hash values
		h[0] = cH0;
		h[1] = cH1;
		h[2] = cH2;
		h[3] = cH3;
		h[4] = cH4;

		// All additions below wrap modulo 2^32 through int overflow, which is the arithmetic SHA-1
		// expects.
		int a, b, c, d, e, t, temp;

		// Process the message block by block
		for (int block = 0; block < numIterations; block++) {

			// Assign a temporary value for the message block of 64 bytes

			a = h[0];
			b = h[1];
			c = h[2];
			d = h[3];
			e = h[4];

			// Initialise w
			System.arraycopy(hashMessage, hashBlockLength * block, buffer, 0, hashBlockLength);
			// Fills w[0..15] from the block. w[16..19] come from the zero tail and are overwritten
			// in stage 1 before use. Each block gets a fresh array, so no expanded words carry
			// over.
			w = makeIntArray(buffer);

			// stage 1
			for (t = 0; t < 20; t++) {
				// The first 16 rounds use the message words directly; every later word is expanded
				// from four earlier ones.
				if (t > 15) {
					w[t] = S(1, w[t-3] ^ w[t-8] ^ w[t-14] ^ w[t-16]);
				}
				temp = S(5, a) + f0(b, c, d) + e + w[t] + cK0;
				e = d;
				d = c;
				c = S(30, b);
				b = a;
				a = temp;
			}

			// stage 2
			for (t = 20; t < 40; t++) {
				w[t] = S(1, w[t-3] ^ w[t-8] ^ w[t-14] ^ w[t-16]);
				temp = S(5, a) + f1(b, c, d) + e + w[t] + cK1;
				e = d;
				d = c;
				c = S(30, b);
				b = a;
				a = temp;
			}

			// stage 3
			for (t = 40; t < 60; t++) {
				w[t] = S(1, w[t-3] ^ w[t-8] ^ w[t-14] ^ w[t-16]);
				temp = S(5, a) + f2(b, c, d) + e + w[t] + cK2;
				e = d;
				d = c;
				c = S(30, b);
				b = a;
				a = temp;
			}

			// stage 4
			for (t = 60; t < 80; t++) {
				w[t] = S(1, w[t-3] ^ w[t-8] ^ w[t-14] ^ w[t-16]);
				// Rounds 60 to 79 reuse the parity function f1 from stage 2, with their own
				// constant.
				temp = S(5, a) + f1(b, c, d) + e + w[t] + cK3;
				e = d;
				d = c;
				c = S(30, b);
				b = a;
				a = temp;
			}

			// Update h
			h[0] = a + h[0];
			h[1] = b + h[1];
			h[2] = c + h[2];
			h[3] = d + h[3];
			h[4] = e + h[4];
		}

		// Once all message blocks have been processed, output the result
		byte[] digest = new byte[hashDigestLength];
		// Five words give 20 big-endian bytes; the rest of the 80-byte array is not part of the
		// digest.
		buffer = makeByteArray(h, 5);
		System.arraycopy(buffer, 0, digest, 0, hashDigestLength);

		return digest;
	}


	/* Private methods */

	/**
	 * Perform an SHA-1 circular left shift.
	 *
	 * @param shift amount of shift
	 * @param value value to be shifted
	 * @return result of shift
	 **/

	private int S(int shift, int value) {
		// Called only with shifts 1, 5 and 30. The unsigned >>> keeps sign bits from filling the
		// low end.
		return (value << shift) | (value >>> (32 - shift));
	}


	/**
	 * Perform an SHA-1 mixing operation.
	 *
	 * @param b 32 bit number
	 * @param c 32 bit number
	 * @param d 32 bit number
	 * @return  32 bit number from mixing operation
	 **/

	private int f0(int b, int c, int d) {
		// Each bit of b selects the matching bit of c when set and of d when clear.
		return (b & c) | ((~b) & d);
	}

	/* ^ is XOR */

	private int f1(int b, int c, int d) {
		return (b ^ c ^ d);
	}

	private int f2(int b, int c, int d) {
		// A result bit is 1 when at least two of b, c and d have it set.
		return (b & c) | (b & d) | (c & d);
	}


	/**
	 * Utility method to make an int array out of an equivalent byte array.
	 *
	 * @param byteArray	big-endian bytes of one message block
	 * @return corresponding int array
	 **/

	private int[] makeIntArray(final byte[] byteArray) {

		// Twenty words consume 80 bytes, so the input array must be at least 80 bytes long.
		final int intLen = 5 * 4;
		int[] intArray = new int[80];

		// now resolve the bytes into their corresponding word values
		for (int i=0, inIndex=0; i<intLen; i++) {
			intArray[i] = ((byteArray[inIndex++] & 0xFF) << 24 |
					(byteArray[inIndex++] & 0xFF) << 16 |
					(byteArray[inIndex++] & 0xFF) << 8 |
					(byteArray[inIndex++] & 0xFF));
		}
		return intArray;
	}


	/**
	 * Utility method to make a byte array out of an equivalent int array.
	 *
	 * @param intArray	An array of 32bit ints
	 * @param intCount	number of ints from intArray to process
	 * @return	corresponding byte array
	 **/

	private byte[] makeByteArray(final int[] intArray, final int intCount) {

		// The fixed 80 bytes hold at most 20 ints; an intCount above 20 would run past the end.
		byte[] byteArray = new byte[80];

		for (int i = 0; i < intCount; i++) {
			int temp = intArray[i];
			// Fills from the last byte backwards, so the most significant byte comes first
			// (big-endian).
			for (int j = 3; j >= 0; j--) {
				byteArray[i * 4 + j] = (byte) (temp & 0xFF);
				temp >>= 8;
			}
		}
		return byteArray;
	}
}
