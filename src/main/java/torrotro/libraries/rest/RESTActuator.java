/*
 * Carries out REST-library events by sending an HTTP/1.1 request and judging the response. execute
 * reads the url, method, headers, parameters, body and checks from the event's NativeObject and
 * fills runtime placeholders. It sends the request and records request, response and response-body
 * artifacts. It then checks the status code against the expected list and stores runtime variables
 * taken from the response, by regex instructions or by a script function. Last, it calls an
 * optional script validator. Connection and I/O problems become error results inside execute; cast
 * and library errors become error records in actuate.
 */
package torrotro.libraries.rest;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.client.utils.URIBuilder;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.openqa.selenium.NotFoundException;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationRecord;
import torrotro.reports.ActuationResult;
import torrotro.reports.LoggerArtifact;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;
import torrotro.util.StringUtils;

public class RESTActuator implements Actuator {

  @Override
  public Optional<ActuationRecord> actuate(BProgram bp, BEvent event) {
    // Malformed event fields, such as expectedReturnCodes not being a list, raise
    // ClassCastException. Here that becomes an error record instead of propagating.
    if (RESTLibrary.isRestEvent(event)) {
      try {
        return Optional.of(execute(bp, event));
      } catch (ClassCastException | TorrotroException e) {
        return Optional.of(ActuationRecord.error(e));
      }
    } else {
      return Optional.empty();
    }
  }

  /**
   * Turns a script header or parameter map into name-to-values lists. A String value becomes a
   * one-item list, a List is used as is, and any other value type is dropped. A non-Map argument
   * fails the cast and is rethrown as TorrotroException naming the field.
   */
  private static Map<String, List<String>> arrangeHttpFields(Object data, String field)
      throws TorrotroException {
    Map<String, List<String>> returnMap = new HashMap<>();
    try {
      @SuppressWarnings({"unchecked", "RedundantSuppression"})
      Map<String, Object> dataMap = (Map<String, Object>) data;
      dataMap.forEach((key, value) -> {
        if (value instanceof String) {
          returnMap.put(key, List.of((String) value));
        } else if (value instanceof List) {
          returnMap.put(key, (List<String>) value);
        }
      });
    } catch (ClassCastException e) {
      throw new TorrotroException(field +
          " field Failed to cast, it should be Map<String, String/List<String>> type.", e);
    }
    return returnMap;
  }

  @SuppressWarnings("unchecked")
  public ActuationRecord execute(BProgram bp, BEvent event) throws TorrotroException {
    NativeObject data = (NativeObject) event.getData();
    String url = data.get("url").toString();
    String method = data.get("method").toString();
    Map<String, List<String>> headers = arrangeHttpFields(data.get("header"), "header");
    Map<String, List<String>> parameters = arrangeHttpFields(data.get("parameters"), "parameters");
    String body = Optional.of(data.get("body")).map(Object::toString).orElse(null);
    // Script numbers arrive as Double, so the status code is later compared as a double, e.g. 200
    // as 200.0.
    List<Double> expectedReturnCodes =
        (List<Double>) data.get("expectedReturnCodes");
    NativeFunction validateResponseFunction =
        (NativeFunction) data.get("validateResponseFunction");
    NativeFunction runtimeVarStoreFunction =
        (NativeFunction) data.get("runtimeVarStoreFunction");
    // When present, maps variable names to regexes whose first capture group gives the value. When
    // absent, the runtimeVarStoreFunction branch runs instead.
    var runtimeVar =
        (Map<String, String>) data.get("runtimeVarStoreInstructions");

    ActuationRecord actuationRecord = ActuationRecord.success();
    Main.log.fine("URL: " + url);
    try {

      // A Rhino context is entered for the whole request so the script functions below can be
      // called; try-with-resources exits it afterwards.
      try (Context context = BPjs.enterRhinoContext();) {

        // Placeholders in the body are filled once here, so the logged artifact and the sent
        // request carry the same text.
        if (body != null) {
          body = RunTimeVarsAndRandomStringsManager.setRuntimeParts(body);
        }

        HttpRequest httpsRequest =
            getHttpsRequest(url, method, parameters, headers, body);

        // Added before sending, so the request artifact is kept even if send throws.
        actuationRecord.add(getHttpRequestArtifact(httpsRequest, body));

        HttpClient client = HttpClient.newHttpClient();

        Main.log.fine("Method: " + httpsRequest.method());
        Main.log.fine("Headers: " + StringUtils.mapToString(headers));
        if (body != null) {
          Main.log.fine("Body: " + body);
        }

        HttpResponse<String> httpResponse =
            client.send(httpsRequest, HttpResponse.BodyHandlers.ofString(
                StandardCharsets.UTF_8));

        actuationRecord.add(getHttpResponseArtifact(httpResponse));
        actuationRecord.add(getResponseArtifact(httpResponse));

        String response = httpResponse.body();
        int statusCode = httpResponse.statusCode();

        Main.log.fine("Response code: " + statusCode);
        Main.log.fine("Response content: " + response);

        // Example: with expected codes [200.0, 201.0], a 404 response becomes 404.0 and is not
        // found. The record then ends as a failure before any variable extraction.
        if (!expectedReturnCodes.contains((double) statusCode)) {
          actuationRecord.setResult(ActuationResult.fail(String.format(
              "A REST call returned the unexpected response code %d.",
              statusCode)));
          return actuationRecord;
        }

        if (response == null) {
          return actuationRecord;
        }

        // Regex branch: for each entry, the first match's group 1 is stored under {RTV-name}. The
        // first regex that fails to match marks the record as an error, and variables stored
        // before it stay set.
        if (runtimeVar != null) {
          for (Map.Entry<String, String> s : runtimeVar.entrySet()) {

            String regex = RunTimeVarsAndRandomStringsManager.setRuntimeParts(s.getValue());
            String variable = RunTimeVarsAndRandomStringsManager.setRuntimeParts(s.getKey());

            Matcher matcher = Pattern.compile(regex).matcher(response);
            if (matcher.find()) {
              Main.log.fine(
                  "Setting {RTV-" + variable + "} to " +
                      matcher.group(1));
              RunTimeVarsAndRandomStringsManager.setRuntimeValue("{RTV-" + variable + "}",
                  matcher.group(1));
            } else {
              actuationRecord.setResult(ActuationResult.error(new NotFoundException(String.format(
                  "Cannot extract variable '%s' using regex '%s'."
                  , variable
                  , regex))));
              return actuationRecord;
            }
          }
        } else {
          // Function branch: the function gets the response text and must return a map of names to
          // values; any other return type is reported as an error. Names and values have
          // placeholders filled before each is stored as {RTV-name}.
          Scriptable scope = bp.getGlobalScope();
          try {
            Map<String, String> runTimeVariables = (Map<String, String>)
                runtimeVarStoreFunction.call(
                    context
                    , scope
                    , scope
                    , new Object[]{response}
                );
            Main.log.fine("Response parsing function returned: " +
                StringUtils.mapToString(runTimeVariables));
            for (Map.Entry<String, String> s : runTimeVariables.entrySet()) {

              String variable =
                  RunTimeVarsAndRandomStringsManager.setRuntimeParts(s.getKey());
              String value =
                  RunTimeVarsAndRandomStringsManager.setRuntimeParts(s.getValue());

              Main.log.fine(
                  "Setting {RTV-" + variable + "} to " + value);
              RunTimeVarsAndRandomStringsManager.setRuntimeValue("{RTV-" + variable + "}",
                  value);
            }
          } catch (ClassCastException cce) {
            actuationRecord.setResult(ActuationResult.error(cce));
            return actuationRecord;
          }
        }
        // With no validator, the record stays successful once extraction succeeded.
        if (validateResponseFunction == null) {
          return actuationRecord;
        }

        // if user has supplied a function call it
        Scriptable globalScope = bp.getGlobalScope();
        // The validator receives the response text and the regex instructions map, which is null
        // when the function branch was used.
        Object retVal = validateResponseFunction.call(
            context, globalScope, globalScope, new Object[]{response, runtimeVar});

        // Only a Boolean false fails the call; true, a non-Boolean or no return value counts as
        // passing.
        if (!(retVal instanceof Boolean) || (boolean) retVal) {
          return actuationRecord;
        }

        actuationRecord.setResult(ActuationResult.fail("test function validation failed"));
      }
    } catch (ConnectException ce) {
      actuationRecord.setResult(ActuationResult.error(ce,
          "Cannot connect to " + data.get("url").toString()
      ));
    } catch (InterruptedException | IOException | URISyntaxException e) {
      actuationRecord.setResult(ActuationResult.error(e));
    }
    return actuationRecord;
  }

  /**
   * Fills placeholders in the url, the method name and each parameter and header value, but not in
   * parameter or header names. Each value is added separately, so a parameter with two values
   * appears twice in the query string. The version is forced to HTTP/1.1.
   */
  private HttpRequest getHttpsRequest(
      String url, String method
      , Map<String, List<String>> parameters
      , Map<String, List<String>> headers
      , String body) throws URISyntaxException {

    URIBuilder uriBuilder =
        new URIBuilder(RunTimeVarsAndRandomStringsManager.setRuntimeParts(url));

    parameters.forEach((parameter, parameterValues) ->
        parameterValues.forEach(value ->
            uriBuilder.addParameter(
                parameter
                , RunTimeVarsAndRandomStringsManager.setRuntimeParts(value))
        )
    );

    HttpRequest.Builder builder = HttpRequest.newBuilder()
        .uri(uriBuilder.build())
        .method(
            RunTimeVarsAndRandomStringsManager.setRuntimeParts(method),
            HttpRequest.BodyPublishers.ofString(body));

    headers.forEach((header, parameterValues) ->
        parameterValues.forEach(
            value -> builder.header(
                header
                , RunTimeVarsAndRandomStringsManager.setRuntimeParts(value)
            )
        )
    );
    builder.version(HttpClient.Version.HTTP_1_1);
    return builder.build();
  }

  /**
   * Renders the request as raw HTTP text: the request line, one line per header with values joined
   * by ", ", then a blank line and the body.
   */
  private LoggerArtifact getHttpRequestArtifact(HttpRequest httpRequest, String body)
      throws IOException {
    StringBuilder sb = new StringBuilder();

    //Request line
    sb.append(httpRequest.method())
        .append(" ")
        .append(httpRequest.uri().toString())
        .append(" ")
        .append(getStringVersion(httpRequest.version()
            .orElse(HttpClient.Version.HTTP_1_1)))
        .append("\n");

    //Request headers
    httpRequest.headers().map().forEach((name, list) -> {
      sb.append(name).append(": ");
      list.forEach(header -> sb.append(header).append(", "));
      // Removes the comma of the last ", " pair, but the space after it stays, so values a and b
      // give "a, b " before the newline.
      sb.deleteCharAt(sb.length() - 2);
      sb.append("\n");
    });

    //Body
    sb.append("\n")
        .append(body);

    byte[] content = sb.toString().getBytes(StandardCharsets.UTF_8);

    return new LoggerArtifact(
        "Request",
        content,
        "application/html"
    );
  }

  /**
   * Renders the response in the same layout as the request artifact, starting with a line such as
   * "HTTP/1.1 200" that has no reason phrase.
   */
  private LoggerArtifact getHttpResponseArtifact(HttpResponse<String> httpResponse)
      throws IOException {

    StringBuilder httpResponseString = new StringBuilder();

    //Construct the first line of HTTP response
    //<version> <status code>
    String firstLine = getStringVersion(httpResponse.version())
        + " " + httpResponse.statusCode();
    httpResponseString.append(firstLine);
    httpResponseString.append("\n");

    // Filter the null key of map
    Map<String, List<String>> headerFields = httpResponse.headers().map().entrySet().stream()
        .filter(x -> x.getKey() != null)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    // Add header fields
    headerFields.forEach((name, list) -> {
      httpResponseString.append(name).append(": ");
      list.forEach(header -> httpResponseString.append(header).append(", "));
      httpResponseString.deleteCharAt(httpResponseString.length() - 2); //remove the last comma
      httpResponseString.append("\n");
    });

    // Add response body
    httpResponseString.append("\n");
    httpResponseString.append(httpResponse.body());

    byte[] content = httpResponseString.toString().getBytes(StandardCharsets.UTF_8);

    return new LoggerArtifact(
        "Response",
        content,
        "application/html"
    );
  }

  /**
   * Stores only the body, tagged with the first content-type header value, or with an empty MIME
   * type when the header is absent.
   */
  private LoggerArtifact getResponseArtifact(HttpResponse<String> httpResponse) {

    String httpResponseString = httpResponse.body();

    byte[] content = httpResponseString.getBytes(StandardCharsets.UTF_8);

    String mimeType = httpResponse.headers().firstValue("content-type").orElse("");

    return new LoggerArtifact(
        "Response Body",
        content,
        mimeType
    );
  }

// codes in http module return as `HTTP_x_x` but we want `HTTP/x.x`
  private static String getStringVersion(HttpClient.Version version) {
    // HTTP_1_1 becomes HTTP/1.1, while HTTP_2 becomes HTTP/2 because the second replaceFirst finds
    // no underscore.
    return version.name().replaceFirst("_", "/").replaceFirst("_", ".");
  }

  @Override
  public void clean() {}

}
