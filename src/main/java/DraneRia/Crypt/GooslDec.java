/*
 * Reads an XOR-scrambled payload from a stream and returns the plain bytes.
 * CF_decodeDataFromStream first loads the whole stream into memory, then CFV_decodeByteArray
 * splits the bytes by their header and undoes the XOR in two CFV_procXOR passes. The 3-byte key is
 * first mixed with the salt, and the result is then cycled over the contents. The class keeps no
 * state between calls.
 */
package DraneRia.Crypt;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GooslDec
{
    //input stream 을 받아서 암호화된 byte array 를 읽어오고 해당 값을 복호화함
    public byte[] CF_decodeDataFromStream( InputStream p_is) throws Exception
    {
        try
        {
            // The whole stream is read before decoding, because the content length is only known
            // from the total size minus the header.
            byte[] tmp_bytesEnc = CFV_readByteArrayFromStream( p_is);
            byte[] tmp_byteDec = CFV_decodeByteArray( tmp_bytesEnc);
            return tmp_byteDec;
        } catch ( IOException e) {
            throw e;
        }
    }

    //source(암호화데이터) 를 읽고 XOR 연산 후 return
    //구성: [salt 길이 1byte][key 3byte][salt][contents]
    byte[] CFV_decodeByteArray( byte[] p_source)
    {
        // Inputs of 30 bytes or fewer are not parsed and give an empty array.
        if(30 < p_source.length)
        {
            byte[] tmp_saltLengthBytes = new byte[1];
            System.arraycopy(p_source, 0, tmp_saltLengthBytes, 0, tmp_saltLengthBytes.length);
            byte tmp_saltLenByte = tmp_saltLengthBytes[ 0];

            byte[] tmp_keyBytes = new byte[3];
            byte[] tmp_saltBytes = new byte[ tmp_saltLenByte];
            // The contents are everything after the header. For 40 bytes with a salt length of 5,
            // this is 40 - 1 - 3 - 5 = 31 bytes, starting at offset 9.
            byte[] tmp_contentsBytes = new byte[ p_source.length - tmp_keyBytes.length - tmp_saltBytes.length - tmp_saltLengthBytes.length];

            System.arraycopy(p_source, tmp_saltLengthBytes.length, tmp_keyBytes, 0, tmp_keyBytes.length);
            System.arraycopy(p_source, tmp_saltLengthBytes.length + tmp_keyBytes.length, tmp_saltBytes, 0, tmp_saltBytes.length);
            System.arraycopy(p_source, tmp_saltLengthBytes.length + tmp_keyBytes.length + tmp_saltBytes.length, tmp_contentsBytes, 0, tmp_contentsBytes.length);

            // Salt XOR key gives a key as long as the salt, with the 3 key bytes repeating across
            // it.
            byte[] tmp_saltXorKey = CFV_procXOR(tmp_saltBytes, tmp_keyBytes);
            byte[] tmp_decResultBytes = CFV_procXOR(tmp_contentsBytes, tmp_saltXorKey);

            return tmp_decResultBytes;
        }else{
            return new byte[0];
        }
    }

    //input stream 을 읽어서 byte[] 로 반환함
    byte[] CFV_readByteArrayFromStream(InputStream is) throws Exception
    {
        final int tmp_BUFF_SIZE = 4096;
        byte[] tmp_buf = new byte[tmp_BUFF_SIZE];
        ByteArrayOutputStream tmp_baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(tmp_baos);
        try {
            int bytesRead;
            // Reads until read returns -1. The stream is not closed here, so the caller still owns
            // it.
            while ( -1 != (bytesRead = is.read( tmp_buf)) )
            {
                bos.write(tmp_buf, 0, bytesRead);
            }
            // The flush moves buffered bytes into the ByteArrayOutputStream; without it,
            // toByteArray could miss the last bytes written.
            bos.flush();
            byte[] tmp_result = tmp_baos.toByteArray();
            return  tmp_result;
        } catch ( Exception e) {
            throw e;
        }
    }

    //입력받은 a(byte[]) 와 b(byte[]) 를 XOR 하고 결과를 반환함
    byte[] CFV_procXOR( byte[] a, byte[] b)
    {
        byte[] res = new byte[a.length];
        for (int i = 0; i < res.length; i++)
        {
            // b is cycled by index modulo its length. With a of 5 bytes and b of 3, the bytes used
            // are b[0], b[1], b[2], b[0], b[1].
            res[i] = (byte) (a[i] ^ b[i % b.length]);
        }
        return res;
    }

    //입력받은 ch(byte[]) 를 Hexa String 으로 반환함
    String CFV_byteToHex(byte[] ch) {
        char[] chars = "0123456789ABCDEF".toCharArray();

        // Each byte takes two hex digits, with a dash between bytes, so {0x0A, 0xFF} becomes
        // "0A-FF" (5 chars).
        char[] hexChars = new char[3* ch.length - 1];
        for (int i = 0; i < ch.length; i++)
        {
            int crnByte = 0xFF & ch[i];

            hexChars[i*3] = chars[crnByte >>> 4];
            hexChars[i*3+1] = chars[crnByte & 0x0F];

            if( i < ch.length-1)
            {
                hexChars[i*3+2] = '-';
            }
        }
        return new String(hexChars);
    }
}
