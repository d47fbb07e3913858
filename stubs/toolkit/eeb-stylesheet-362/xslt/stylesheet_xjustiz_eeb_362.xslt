<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the beA toolkit's XJustiz stylesheet (packed by the build into lib/BeaToolkit-standin.jar,
     where the program looks for the toolkit): shows an XJustiz message as a plain HTML page, one row
     per element that holds text, named by its parent and its own local name. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/">
    <html>
      <head><title>XJustiz-Nachricht</title></head>
      <body>
        <h1><xsl:value-of select="(//*[local-name() = 'betreff'])[1]"/></h1>
        <table>
          <xsl:for-each select="//*[not(*)][normalize-space()]">
            <tr>
              <th><xsl:value-of select="local-name(..)"/> / <xsl:value-of select="local-name()"/></th>
              <td><xsl:value-of select="normalize-space()"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
