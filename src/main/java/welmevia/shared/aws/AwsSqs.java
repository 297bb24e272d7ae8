package welmevia.shared.aws;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.util.AwsHostNameUtils;
import com.amazonaws.util.SdkHttpUtils;

import welmevia.shared.http.HttpCodeException;
import welmevia.shared.http.HttpRequest;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.http.HttpResponse;
import welmevia.shared.io.ByteArrayInputStreamMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client for Amazon SQS over its Query API (version 2012-11-05): every call is a form POST signed
 * with Signature Version 4 (the SDK's signer) and sent through the HttpRequestFactory; answers are
 * read from the XML response. Messages come back as maps of their field names ("MessageId",
 * "ReceiptHandle", "Body", ...).
 * <p>
 * Queues are created at the address of the system property {@value #ENDPOINT_PROPERTY}, by
 * default {@value #DEFAULT_ENDPOINT}; queue calls go to the queue URL that createQueue returns.
 */
public class AwsSqs {
	public static final String ENDPOINT_PROPERTY = "aws.sqs.endpoint";
	public static final String DEFAULT_ENDPOINT = "https://sqs.us-east-1.amazonaws.com/";
	private static final String API_VERSION = "2012-11-05";
	private static final String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=utf-8";

	private final HttpRequestFactory requestFactory;
	private final AWSCredentialsProvider credentialsProvider;
	private final String endpoint;

	public AwsSqs(HttpRequestFactory requestFactory, AWSCredentialsProvider credentialsProvider) {
		this.requestFactory = requestFactory;
		this.credentialsProvider = credentialsProvider;
		this.endpoint = System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT);
	}

	/**
	 * Creates the queue, or finds it when it already exists.
	 *
	 * @return the queue URL
	 */
	public String createQueue(String queueName) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("QueueName", queueName);
		Document doc = call(endpoint, "CreateQueue", params);
		return text(firstDescendant(doc.getDocumentElement(), "QueueUrl"));
	}

	public void deleteQueue(String queueUrl) throws IOException {
		call(queueUrl, "DeleteQueue", new LinkedHashMap<String, String>());
	}

	public void sendMessage(String queueUrl, String body) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("MessageBody", body);
		call(queueUrl, "SendMessage", params);
	}

	/**
	 * @param maxMessages 1 to 10
	 * @param visibilityTimeoutSeconds how long the received messages stay hidden from other takers
	 * @return one map per message, of its fields by name; empty when none is waiting
	 */
	public List<Map<String, String>> receiveMessage(String queueUrl, int maxMessages, int visibilityTimeoutSeconds) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("MaxNumberOfMessages", String.valueOf(maxMessages));
		params.put("VisibilityTimeout", String.valueOf(visibilityTimeoutSeconds));
		Document doc = call(queueUrl, "ReceiveMessage", params);
		List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
		for (Element message : children(firstDescendant(doc.getDocumentElement(), "ReceiveMessageResult"), "Message")) {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			for (Element field : children(message, null)) {
				if (children(field, null).isEmpty()) {
					fields.put(localName(field), field.getTextContent());
				}
			}
			messages.add(fields);
		}
		return messages;
	}

	public void changeMessageVisibility(String queueUrl, String receiptHandle, int visibilityTimeoutSeconds) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("ReceiptHandle", receiptHandle);
		params.put("VisibilityTimeout", String.valueOf(visibilityTimeoutSeconds));
		call(queueUrl, "ChangeMessageVisibility", params);
	}

	public void deleteMessage(String queueUrl, String receiptHandle) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("ReceiptHandle", receiptHandle);
		call(queueUrl, "DeleteMessage", params);
	}

	/**
	 * @return every attribute of the queue by name, e.g. "ApproximateNumberOfMessages"
	 */
	public Map<String, String> getQueueAttributes(String queueUrl) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("AttributeName.1", "All");
		Document doc = call(queueUrl, "GetQueueAttributes", params);
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (Element attribute : children(firstDescendant(doc.getDocumentElement(), "GetQueueAttributesResult"), "Attribute")) {
			attributes.put(text(firstChild(attribute, "Name")), text(firstChild(attribute, "Value")));
		}
		return attributes;
	}

	/**
	 * Signs and posts one action to url.
	 *
	 * @throws HttpCodeException for an error answer
	 */
	private Document call(String url, String action, Map<String, String> actionParams) throws IOException {
		StringBuilder form = new StringBuilder();
		form.append("Action=").append(action).append("&Version=").append(API_VERSION);
		for (Map.Entry<String, String> param : actionParams.entrySet()) {
			form.append('&').append(SdkHttpUtils.urlEncode(param.getKey(), false))
				.append('=').append(SdkHttpUtils.urlEncode(param.getValue(), false));
		}
		byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

		URI uri = URI.create(url);
		DefaultRequest<Void> signable = new DefaultRequest<Void>("AmazonSQS");
		signable.setHttpMethod(HttpMethodName.POST);
		try {
			signable.setEndpoint(new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null));
		} catch (URISyntaxException ex) {
			throw new IOException("Bad SQS address: " + url, ex);
		}
		signable.setResourcePath(uri.getRawPath());
		signable.addHeader("Content-Type", CONTENT_TYPE);
		signable.setContent(new ByteArrayInputStream(body));
		AWS4Signer signer = new AWS4Signer();
		signer.setServiceName("sqs");
		String region = AwsHostNameUtils.parseRegion(uri.getHost(), "sqs");
		signer.setRegionName(region != null ? region : "us-east-1");
		signer.sign(signable, credentialsProvider.getCredentials());

		HttpRequest request = requestFactory.newRequest(url);
		try {
			for (Map.Entry<String, String> header : signable.getHeaders().entrySet()) {
				// the HTTP client sends Host itself, and the message carries the content type
				if (!"Host".equalsIgnoreCase(header.getKey()) && !"Content-Type".equalsIgnoreCase(header.getKey())) {
					request.addHeader(header.getKey(), header.getValue());
				}
			}
			HttpResponse response = request.doPost(new ByteArrayInputStreamMessage(body, CONTENT_TYPE));
			String answer = response.getMessageAsString();
			int status = response.getResponseCode();
			if (status >= 200 && status < 300) {
				return parse(answer);
			}
			throw toException(action, status, answer);
		} finally {
			request.close();
		}
	}

	private static HttpCodeException toException(String action, int status, String body) {
		String message = body;
		try {
			Element error = firstDescendant(parse(body).getDocumentElement(), "Error");
			if (error != null) {
				message = text(firstChild(error, "Code")) + ": " + text(firstChild(error, "Message"));
			}
		} catch (IOException ex) {
			// not an XML error answer: the body is the message
		}
		return new HttpCodeException(status, String.format("SQS %s failed: %s", action, message));
	}

	private static Document parse(String xml) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception ex) {
			throw new IOException("Unreadable SQS answer: " + xml, ex);
		}
	}

	private static String text(Element element) {
		return element == null ? null : element.getTextContent();
	}

	/**
	 * @param name the element name, or null for every child element
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent != null) {
			NodeList nodes = parent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element && (name == null || name.equals(localName(node)))) {
					list.add((Element) node);
				}
			}
		}
		return list;
	}

	private static Element firstChild(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static Element firstDescendant(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		if (name.equals(localName(parent))) {
			return parent;
		}
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	private static String localName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}
}
