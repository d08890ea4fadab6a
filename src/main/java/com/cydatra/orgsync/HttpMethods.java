package com.cydatra.orgsync;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

// The HttpMethods class is designed as a singleton since only a single instance is required to
// send GET and POST requests to the API endpoints.
public final class HttpMethods {
	// number of requests which can be executed before the next block must be throttled
	private static final int BURST_FIRE = 100;
	// number of requests which are released after each wait
	private static final int THROTTLE = 10;
	// number of milliseconds to wait before the requests continue
	private static final int WAIT = 1000;
	// Handle to the only instance of this class
	private static HttpMethods instance;
	// standard HTTP2 HTTP-client
	// the client is re-used with all requests
	private final HttpClient client;
	// request counter for throttling
	private int requestCounter;
	//default timeout
	private Duration requestDuration;

	// factory method to get a reference
	public static HttpMethods instance() {
		// Not synchronized; requests are expected from a single thread.
		if (instance == null) {
			instance = new HttpMethods();
		}
		return instance;
	}

	// private constructor since singleton
	private HttpMethods() {
		client = HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_2)
				.followRedirects(HttpClient.Redirect.NORMAL)
				.proxy(ProxySelector.getDefault())
				.build();
		// the default timeout duration is 20s
		requestCounter = 0;
		// File.synchronize() changes this shared timeout and it stays for all later requests.
		requestDuration = Duration.ofSeconds(20);
	}

	// This methods encodes and sends a GET request to a given URI with the given parameters.
	// {@return The HTTP response to the request.}
	public <T> HttpResponse<T> get(
			Organization organization,
			String uri,
			HashMap<String, String> parameter,
			HttpResponse.BodyHandler<T> handle
	) {
		StringBuilder encodedParameter = new StringBuilder();

		if (parameter != null && parameter.size() > 0) {
			// The map may hold one or more entries; "&" goes before every one except the first,
			// detected by length over the "?".
			encodedParameter.append("?");
			parameter.forEach((key, value) -> {
				// only add sep if a param has already been added
				if (encodedParameter.length() > 1) {
					encodedParameter.append("&");
				}
				encodedParameter.append(URLEncoder.encode(key, StandardCharsets.UTF_8))
						.append("=")
						.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
			});
		}
		// The organization URL and endpoint are concatenated raw; only query keys and values are
		// encoded.
		URI url = URI.create(organization.url() + uri + encodedParameter);
		HttpRequest request = HttpRequest.newBuilder()
				.uri(url)
				.timeout(requestDuration)
				.header("Authorization", organization.authorization())
				.GET()
				.build();
		// throttle the number of requests
		maybeDelayRequest();

		HttpResponse<T> response = null;
		// Counted before sending, so failed requests also use up throttle budget.
		requestCounter++;
		try {
			response = client.send(request, handle);
		}
		catch (IllegalStateException | IOException | InterruptedException exception) {
			// Failures return null rather than throw; callers must null-check the response.
			System.out.print("error: exception: " + exception);
		}
		finally {
			if (response == null || response.statusCode() != 200) {
				System.out.println("GET request failed!");
				if (response != null) {
					printResponse(response);
				}
			}
		}
		return response;
	}

	// This methods sends a POST request to a given URI with the given parameters.
	// {@return The HTTP response to the request.}
	public <T> HttpResponse<T> post(
			Organization organization,
			String uri,
			HashMap<String, String> data,
			HttpResponse.BodyHandler<T> handle
	) {
		StringBuilder encodedData = new StringBuilder();

		if (data != null) {
			data.forEach((key, value) -> {
				if (encodedData.length() > 0) {
					encodedData.append("&");
				}
				encodedData.append(URLEncoder.encode(key, StandardCharsets.UTF_8))
						.append("=")
						.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
			});
		}
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(organization.url() + uri))
				.timeout(requestDuration)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", organization.authorization())
				.POST(HttpRequest.BodyPublishers.ofString(encodedData.toString()))
				.build();
		// throttle the number of requests
		maybeDelayRequest();

		HttpResponse<T> response = null;
		requestCounter++;
		try {
			response = client.send(request, handle);
		}
		catch (IllegalStateException | IOException | InterruptedException exception) {
			System.out.print("error: exception: " + exception);
		}
		finally {
			if (response == null || response.statusCode() != 200) {
				System.out.println("POST request failed!");
				if (response != null) {
					printResponse(response);
				}
			}
		}
		return response;
	}

	// PUT is used to upload files to an organization
	public <T> HttpResponse<T> put(
			String endpoint,
			String mime,
			byte[] data,
			HttpResponse.BodyHandler<T> handle
	) {
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(endpoint))
				.timeout(requestDuration)
				.header("Content-Type", mime.isEmpty() ? "application/octet-stream" : mime)
				.PUT(HttpRequest.BodyPublishers.ofByteArray(data))
				.build();
		// throttle the number of requests
		maybeDelayRequest();

		HttpResponse<T> response = null;
		requestCounter++;
		try {
			response = client.send(request, handle);
		}
		catch (IllegalStateException | IOException | InterruptedException exception) {
			System.out.print("error: exception: " + exception);
		}
		finally {
			if (response == null || response.statusCode() != 200) {
				System.out.println("PUT request failed!");
				if (response != null) {
					printResponse(response);
				}
			}
		}
		return response;
	}

	// prints the response data to the console
	private <T> void printResponse(HttpResponse<T> response) {
		System.out.println("Status: " + response.statusCode());
		System.out.println("Body: " + response.body());
	}

	// All requests are throttled through this method to keep below the request limit.
	private void maybeDelayRequest() {
		// Starts waiting at 95, below BURST_FIRE (100). Each 1s sleep releases 10, so a long run
		// settles to about 10 requests per second.
		if (requestCounter >= 95) {
			try {
				Thread.sleep(WAIT);
				requestCounter -= THROTTLE;
			}
			catch (InterruptedException interruptedException) {
				// An interrupt during the wait aborts the request as an unchecked exception
				// instead of sending it.
				throw new RuntimeException(interruptedException);
			}
		}
	}

	public Duration getRequestDuration() {
		return requestDuration;
	}

	public void setRequestDuration(Duration requestDuration) {
		this.requestDuration = requestDuration;
	}
}
