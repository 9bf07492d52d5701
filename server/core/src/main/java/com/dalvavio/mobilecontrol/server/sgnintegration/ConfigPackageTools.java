/*
 * Reads a zip stream entry by entry until it reaches one named init.xml, in any letter case, and
 * returns the text of the first Service element in that entry. The entry's bytes are decoded with
 * Java's UnicodeLittle charset (little-endian UTF-16), and everything before the <DataRoot> marker
 * is cut off. The rest is then parsed with StAX, with DTD and external entity support switched
 * off. Errors raised inside the loop are wrapped in ParseException, and the zip stream is closed
 * on every path.
 */
package com.dalvavio.mobilecontrol.server.sgnintegration;

import com.dalvavio.mobilecontrol.server.exception.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.poi.util.IOUtils;

public class ConfigPackageTools
{
  private static final String FILENAME_INIT_XML = "init.xml";
  private static final String CHARSET_INIT_XML = "UnicodeLittle";
  /**
   * Includes the angle brackets because it is searched for as raw text with indexOf, not matched
   * as an element name.
   */
  private static final String ELEMENT_DATA_ROOT = "<DataRoot>";
  private static final String ELEMENT_SERVICE = "Service";


  /**
   * Extract the service url from the init.xml file in the provided sgn configuration package
   * @param configPackageIn the sgn configuration package zip file
   * @return the SGN service url 
   */
  public static String extractServiceUrl(InputStream configPackageIn) throws ParseException
  {
    ZipInputStream zipIn = new ZipInputStream(configPackageIn);
    try
    {
      ZipEntry entry = null;
      // Each getNextEntry call moves to the start of the next entry's data, so entries with any
      // other name are skipped without being read.
      while ((entry = zipIn.getNextEntry()) != null)
      {
        // we are looking for init.xml
        if (!FILENAME_INIT_XML.equalsIgnoreCase(entry.getName()))
        {
          continue;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = 0;
        byte[] buffer = new byte[1024];

        // read returns -1 once the current entry ends, so only init.xml's bytes end up in the
        // buffer.
        while ((len = zipIn.read(buffer)) > 0)
        {
          baos.write(buffer, 0, len);
        }
        String content = new String(baos.toByteArray(), CHARSET_INIT_XML);
        // skip everything before <DataRoot>
        int pos = content.indexOf(ELEMENT_DATA_ROOT);
        if (pos < 0)
        {
          throw new ParseException("could not find <DataRoot> element in xml \"" + content + "\"");
        }
        // The parser sees only text starting at <DataRoot>, so any declaration or other leading
        // characters are dropped.
        content = content.substring(pos);
        // we want to extract <Service> from <DataRoot> from this initial document
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        Reader reader = new StringReader(content);
        XMLEventReader eventReader = factory.createXMLEventReader(reader);
        XMLEvent event = null;
        while (eventReader.hasNext())
        {
          event = eventReader.nextEvent();
          if (event.getEventType() == XMLStreamConstants.START_ELEMENT)
          {
            StartElement startElement = event.asStartElement();
            // Only the local part is compared, so a prefixed Service matches too, and the first
            // one at any depth wins.
            if (ELEMENT_SERVICE.equals(startElement.getName().getLocalPart()))
            {
              // getElementText throws if Service contains child elements, and that error is
              // wrapped below.
              return eventReader.getElementText();
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new ParseException(e);
    }
    finally
    {
      // Closing the ZipInputStream also closes the caller's configPackageIn.
      IOUtils.closeQuietly(zipIn);
    }
    // Reached when there is no init.xml entry, or when no such entry contains a Service element.
    throw new ParseException("could not find service url in file");
  }
}
