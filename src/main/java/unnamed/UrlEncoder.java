package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder {
   private static boolean[] safeChars = new boolean[256];

   static {
      boolean safe;
      for(int code = 0; code < 256; ++code) {
         if ((code < '0' || code > '9') && (code < 'A' || code > 'Z') && (code < 'a' || code > 'z')) {
            safe = false;
         } else {
            safe = true;
         }

         safeChars[code] = safe;
      }

      safeChars[' '] = true;
      safeChars['-'] = true;
      safeChars['_'] = true;
      safeChars['.'] = true;
      safeChars['*'] = true;
   }

   public static String encode(String input) throws UnsupportedEncodingException {
      boolean afterSafeChar = false;
      StringBuffer pending = new StringBuffer();
      StringBuffer result = new StringBuffer(input.length());

      for(int pos = 0; pos < input.length(); ++pos) {
         char ch = input.charAt(pos);
         if (ch < 256 && safeChars[ch]) {
            if (ch == ' ') {
               ch = '+';
            }

            result.append(ch);
            afterSafeChar = true;
         } else {
            try {
               if (afterSafeChar) {
                  pending = new StringBuffer();
                  afterSafeChar = false;
               }

               pending.append(ch);
               if (ch >= '\ud800' && ch <= '\udbff' && pos + 1 < input.length()) {
                  char low = input.charAt(pos + 1);
                  if (low >= '\udc00' && low <= '\udfff') {
                     pending.append(low);
                     ++pos;
                  }
               }
            } catch (Exception e) {
               pending = new StringBuffer();
               continue;
            }

            String chunk = pending.toString();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            try {
               dataStream.write(chunk.getBytes("UTF-8"));
               dataStream.flush();
            } catch (Exception e) {
               e.printStackTrace();
            }

            byte[] utf8 = byteStream.toByteArray();

            for(int idx = 0; idx < utf8.length; ++idx) {
               result.append('%');
               result.append(toHexDigit(utf8[idx] >> 4 & 15, 16));
               result.append(toHexDigit(utf8[idx] & 15, 16));
            }

            pending = new StringBuffer();

            try {
               dataStream.close();
               byteStream.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      return result.toString();
   }

   private static char toHexDigit(int value, int radix) {
      if (value < radix && value >= 0) {
         return value < 10 ? (char)('0' + value) : (char)('A' + value - 10);
      } else {
         return '\u0000';
      }
   }
}
