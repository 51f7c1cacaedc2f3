/*
 * Picks a source format from a file name: a null or blank name gives NONE, and otherwise the
 * extension is compared case-insensitively against known types, with any unrecognised extension
 * treated as SFM.
 */
package app.scripture;

import app.html.StringUtils;

import java.util.Locale;

public enum SourceFormat {
   NONE,
   SFM,
   USX,
   DOCX,
   HTML,
   EPUB,
   LANDATRO;

   public static SourceFormat fromFileName(String fileName) {
      SourceFormat result;
      if (StringUtils.isNotBlank(fileName)) {
         String extension = StringUtils.getExtension(fileName);
         // Lowercased with Locale.ROOT so the .usx.enc and .usfm.enc suffix checks hold regardless
         // of letter case or default locale; for example, GEN.USFM.ENC gives SFM.
         fileName = fileName.toLowerCase(Locale.ROOT);
         if (!extension.equalsIgnoreCase("usx") && !fileName.endsWith(".usx.enc")) {
            if (!extension.equalsIgnoreCase("usfm") && !fileName.endsWith(".usfm.enc")) {
               if (extension.equalsIgnoreCase("docx")) {
                  result = DOCX;
               } else if (!extension.equalsIgnoreCase("htm") && !extension.equalsIgnoreCase("html") && !extension.equalsIgnoreCase("xhtml")) {
                  if (extension.equalsIgnoreCase("epub")) {
                     result = EPUB;
                  } else if (extension.equalsIgnoreCase("yvr")) {
                     result = LANDATRO;
                  } else {
                     result = SFM;
                  }
               } else {
                  result = HTML;
               }
            } else {
               result = SFM;
            }
         } else {
            result = USX;
         }
      } else {
         result = NONE;
      }

      return result;
   }
}
