package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm;

import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Class for the Application Enrollment Token ( AET ).
 * 
 *
 */
public class ApplicationEnrollmentToken implements Serializable
{

    private static final long serialVersionUID = -6001211950281303292L;
    
    private String enrollmentToken;
    
    private String enterpriseId;
    
    private CertInfo enterpriseCertificateInfo;
    
    /**
     * Create a Application Enrollment Token from a raw base64 encoded string.
     * 
     * @param enrollmentToken A raw base64 encoded AET.
     * @throws IOException If the provided token or the certificate contained within could not be parsed.
     */
    public ApplicationEnrollmentToken( String enrollmentToken ) throws IOException
    {
        // The raw string is kept unchanged so getEnrollmentToken returns exactly what was passed
        // in, not a re-encoding.
        this.enrollmentToken = enrollmentToken;
        
        // The decoded bytes go to the parser as a byte stream, so the XML declaration inside the
        // token decides the character set.
        byte[] enrollmentTokenXmlBytes = Base64.decodeBase64( enrollmentToken );
        
        Document doc = null; 
        
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // no external entities or DTDs
            dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse( new InputSource( new ByteArrayInputStream( enrollmentTokenXmlBytes ) ) );
        }
        catch( Exception ex )
        {
            // Any parser setup or parse failure surfaces as IOException, with the raw token in the
            // message.
            throw new IOException( "could not parse AET \"" + enrollmentToken + "\""  , ex );
        }
        
        if( doc != null )
        {

            
            // Every EnterpriseId element is scanned, and the last one with a non-empty Value wins.
            // An absent or empty Value keeps the previous result, so enterpriseId stays null if
            // none qualifies.
            NodeList nodeCandidates = doc.getElementsByTagName( "EnterpriseId" );
            NodeList certCandidates;
            int count = nodeCandidates.getLength();
            
            for( int i = 0; i < count; i++ )
            {
                Node n = nodeCandidates.item( i );
                if( n.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element enterpriseIdElement = ( Element ) n;
                    String value = enterpriseIdElement.getAttribute( "Value" );
                    if( value != null && value.length() > 0 )
                    {
                        enterpriseId = value;
                    }
                }
            }
            
            // Every KeyInfo element is read and the last one decides the certificate. If there is
            // no KeyInfo, enterpriseCertificateInfo stays null.
            certCandidates = doc.getElementsByTagName( "KeyInfo" );
            
            for( int i = 0; i < certCandidates.getLength(); i++ )
            {
                Node n = certCandidates.item( i );
                if( n.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element keyInfoElement = ( Element ) n;
                    // Only the final child node of KeyInfo is read, so the certificate text must
                    // be that last child.
                    Node certNode = keyInfoElement.getLastChild();
                    
                    try
                    {
                        enterpriseCertificateInfo = CertInfo.readCertificate( certNode.getTextContent() );
                    }
                    catch( Exception certException )
                    {
                        // One unreadable certificate aborts the whole constructor, even if another
                        // KeyInfo held a readable one.
                        throw new IOException( "could not read certificate \"" + certNode.getTextContent() + "\"" , certException );
                    }

                }
            }
            
            
        }
    }
    
    /**
     * Read a Application Enrollment Token from a stream and close the stream first.
     * 
     * @param instream The stream providing the AET.
     * @return An {@link ApplicationEnrollmentToken}.
     * @throws IOException If the stream could not be read or the enrollment token contained within the stream could not be parsed.
     */
    public static ApplicationEnrollmentToken readApplicationEnrollmentToken( InputStream instream ) throws IOException
    {
        // Reads in 1024-byte chunks until read returns 0 or -1.
        byte[] buf = new byte[1024];
        
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        
        try
        {
            int read = 0;
            
            while( ( read = instream.read( buf ) ) > 0 )
            {
                bout.write( buf , 0 , read );
            }
        }
        finally
        {
            // The stream is closed even when reading fails, so the caller's stream is always
            // consumed.
            instream.close();
        }
        
        // Bytes are turned into a String with the platform default charset; the content is
        // expected to be base64 text.
        return new ApplicationEnrollmentToken( new String( bout.toByteArray() ) );
        
    }

    /**
     * Reads a Application Enrollment Token from a aetx file.
     * 
     * @param instream The aetx file.
     * @return An {@link ApplicationEnrollmentToken}.
     * @throws IOException If the stream could not be read or the enrollment token or enterpriseId contained within the stream could not be parsed.
     */
    public static ApplicationEnrollmentToken readApplicationEnrollmentTokenFromAETX( InputStream instream ) throws IOException
    {
        Document doc = null;
        
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // no external entities or DTDs
            dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse( instream );
        }
        catch( Exception ex )
        {
            throw new IOException( "could not parse aetx file" , ex );
        }
        
        NodeList nodeCandidates;
        int count;
        
        String token = null;
        String enterpriseId = null;
        
        if( doc != null )
        {
            // Each parm named EnrollmentToken supplies the token, and the last match wins. If its
            // parent is a characteristic with a non-empty type, that type becomes the
            // enterpriseId.
            nodeCandidates = doc.getElementsByTagName( "parm" );
            count = nodeCandidates.getLength();

            for( int i = 0; i < count; i++ )
            {
                Node n = nodeCandidates.item( i );
                if( n.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element e = ( Element ) n;
                    String idAttr = e.getAttribute( "name" );
                    
                    if( idAttr.equals( "EnrollmentToken" ) )
                    {
                        token = e.getAttribute( "value" );
                        
                        Element enterpriseIdElement = ( Element ) n.getParentNode();

                        if( enterpriseIdElement.getNodeName().equals( "characteristic" )
                                && enterpriseIdElement.getAttribute( "type" ).length() > 0 )
                        {
                            enterpriseId = enterpriseIdElement.getAttribute( "type" );
                        }
                    }
                }
            }
        }
        
        // Both values are required before the embedded token is decoded.
        if( token == null )
        {
            throw new IOException( "enrollment token missing" );
        }
        if( enterpriseId == null )
        {
            throw new IOException( "enterpriseId missing" );
        }
        
        // The constructor may set enterpriseId from the token's own XML. The setter below then
        // overrides it with the characteristic type from the aetx file.
        ApplicationEnrollmentToken aet = new ApplicationEnrollmentToken( token );
        
        aet.setEnterpriseId( enterpriseId );

        return aet;
    }

    /**
     * Get the enrollment token as a base64 raw encoded string.
     * 
     * @return the enrollmentToken
     */
    public String getEnrollmentToken()
    {
        return enrollmentToken;
    }

    /**
     * Set the enrollment token. Must be a base64 raw encoded String.
     * 
     * @param enrollmentToken the enrollmentToken to set
     */
    public void setEnrollmentToken( String enrollmentToken )
    {
        this.enrollmentToken = enrollmentToken;
    }

    /**
     * Get the enterpriseId.
     * 
     * @return the enterpriseId
     */
    public String getEnterpriseId()
    {
        return enterpriseId;
    }

    /**
     * Set the enterpriseId.
     * 
     * @param enterpriseId the enterpriseId to set
     */
    public void setEnterpriseId( String enterpriseId )
    {
        this.enterpriseId = enterpriseId;
    }

    /**
     * Get info of the certificate.
     * 
     * @return the enterpriseCertificateInfo
     */
    public CertInfo getEnterpriseCertificateInfo()
    {
        return enterpriseCertificateInfo;
    }

    /**
     * Check if we are a better candidate than the the passed AET.
     * 
     * @param other the enrollment token to compare against. Can be null.
     * @return true, iff we are a better candidate than the passed AET.
     */
    public boolean isBetterThan( ApplicationEnrollmentToken other )
    {
        // Any token beats no token.
        if( other == null )
        {
            return true;
        }
        
        // A token for a different enterprise is never better, whatever its certificate dates.
        if( !Objects.equals( other.enterpriseId, this.enterpriseId ) )
        {
            return false;
        }
        
        // Within one enterprise, the later certificate expiry wins. Equal expiry returns false, so
        // the current candidate is kept.
        if( enterpriseCertificateInfo == null )
        {
            return false;
        }
        if( other.getEnterpriseCertificateInfo() == null )
        {
            return true;
        }
        Date otherValidTo = other.getEnterpriseCertificateInfo().getValidTo();
        
        // currentToken valid for longer time?
        
        return enterpriseCertificateInfo.getValidTo().after( otherValidTo );
        
    }
    
}
