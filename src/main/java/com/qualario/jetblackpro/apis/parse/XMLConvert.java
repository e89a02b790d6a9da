package com.qualario.jetblackpro.apis.parse;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * XML Convert
 */
public class XMLConvert {

    /**
     * XML Parse
     *
     * @param inContext  Context
     * @param inResource resource parse
     */
    public static XmlResourceParser getXmlParse(Context inContext, String inResource) {
        // Convert to xml id
        int xmlResource = inContext.getResources()
                .getIdentifier(inResource, "xml", inContext.getPackageName());

        // getIdentifier returns 0 for an unknown name, and getXml then throws
        // Resources.NotFoundException.
        return inContext.getResources().getXml(xmlResource);
    }

    /**
     * Open the content of a url
     *
     * @param inUrlAddress url address
     * @throws URISyntaxException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static InputStream getUrlData(String inUrlAddress) throws URISyntaxException,
            ClientProtocolException, IOException {

        // Uses the Apache HTTP client. The response status is not checked, so an error page body
        // is returned like a success.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(new URI(inUrlAddress));
        HttpResponse httpResponse = httpClient.execute(httpGet);
        HttpEntity httpEntity = httpResponse.getEntity();

        // The caller owns this stream and must close it.
        return httpEntity.getContent();
    }

    /**
     * Read sessions
     *
     * @param inParser parser
     * @return always null
     */
    public List readSessions(XmlResourceParser inParser) {
        return null;
    }
}
