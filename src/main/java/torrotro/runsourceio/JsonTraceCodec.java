/*
 * Reads and writes test suites stored as a JSON array of traces, where each trace is an array of
 * event objects. decode turns a file or reader into lists of BEvent through JsonTraceCodecUtils
 * using the codec's Rhino scope, and encode writes them back, converting each trace inside a Rhino
 * context. getJsonEvents and writeJsonEvents handle the same layout as raw JSON objects, wrapping
 * each event in EquialiableJsonObject and gathering traces into a set. Instances come from the two
 * static factories, and the no-argument one leaves the scope null.
 */
package torrotro.runsourceio;

import com.google.gson.stream.JsonWriter;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.util.EquialiableJsonObject;

public class JsonTraceCodec {

    /**
     * Scope used to convert events in both directions; null when the codec came from the
     * no-argument factory.
     */
    Scriptable scope;

    private JsonTraceCodec(Scriptable scope) {
        this.scope = scope;
    }

    public static JsonTraceCodec getJsonTraceCodec(Scriptable scope) {
        return new JsonTraceCodec(scope);
    }

    public static JsonTraceCodec getJsonTraceCodec() {
        return new JsonTraceCodec(null);
    }

    public List<List<BEvent>> decode(BufferedReader reader) throws IOException, ClassNotFoundException {
        // The whole reader is read into one string before parsing; text that is not a JSON array
        // of arrays of objects makes org.json throw JSONException.
        JSONArray jsonSuite = new JSONArray( IOUtils.toString(reader));
        ArrayList<List<BEvent>> suite = new ArrayList<>();
        for (int i = 0; i< jsonSuite.length(); i++){
            // Each trace is a LinkedList that keeps file order, and traces are added to the suite
            // in file order.
            LinkedList<BEvent> test = new LinkedList<>();
            JSONArray jsonTest = jsonSuite.getJSONArray(i);
            for (int j = 0; j< jsonTest.length(); j++){
                JSONObject jsonEvent = jsonTest.getJSONObject(j);
                test.add(JsonTraceCodecUtils.jsonToEvent(jsonEvent,scope));
            }
            suite.add(test);
        }

        return suite;
    }



    /**
     * Turns read failures into TorrotroException with a message for each cause; the two specific
     * exceptions must be caught before IOException because they extend it.
     */
    public List<List<BEvent>> decode(Path path) throws TorrotroException {

        try (BufferedReader br = Files.newBufferedReader(path)) {
            return decode(br);
        }  catch (NoSuchFileException e) {
            throw new TorrotroException("Path does not exist: " + path.toAbsolutePath(),e);
        } catch (AccessDeniedException e){
            throw new TorrotroException("Access denied for this file: " + path.toAbsolutePath(),e);
        }catch (IOException ex) {
            throw new TorrotroException("Error reading file: " + ex.getMessage(),ex);
        } catch (ClassNotFoundException ex) {
            // A ClassNotFoundException from decoding is reported as a corrupted file, with no
            // cause attached.
            throw new TorrotroException("Corrupted run source file: " + path.toAbsolutePath());
        }
    }



    /**
     * Write errors are logged under "JsonEncoder" and not thrown, so the caller gets no exception.
     */
    public void encode(Path destination, Iterable<List<BEvent>> ensemble) {
        try (BufferedWriter bw = Files.newBufferedWriter(destination)) {
            encode(bw, ensemble);
        } catch (IOException ex) {
            Logger.getLogger("JsonEncoder").log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Closing the JsonWriter at the end of the try also closes bw.
     */
    public void encode(BufferedWriter bw,  Iterable<List<BEvent>> ensemble) throws IOException {
        try (JsonWriter jsonWriter = new JsonWriter(bw)) {
        jsonWriter.beginArray();
        ensemble.forEach(trace -> {
            // Each trace gets its own Rhino context, which is closed once that trace has been
            // written.
            try (Context c = BPjs.enterRhinoContext()){
                jsonWriter.beginArray();
                for (BEvent bEvent : trace)
                    jsonWriter.jsonValue(JsonTraceCodecUtils.eventToJson(bEvent,scope).toString());
                jsonWriter.endArray();
            } catch (IOException e) {
                Main.log.error("Failed to write Array to json: " + trace.stream().map(Object::toString).collect(Collectors.joining(", ")));
            }
        });
        jsonWriter.endArray();
        }
    }



    public static Set<List<EquialiableJsonObject>> getJsonEvents(Path path) throws IOException {
        try (BufferedReader br = Files.newBufferedReader(path) ) {
            return getJsonEvents(br);
        }
    }

    public static Set<List<EquialiableJsonObject>> getJsonEvents(BufferedReader reader) throws IOException {
        JSONArray jsonSuite = new JSONArray( IOUtils.toString(reader));
        // A HashSet drops duplicate traces through list and EquialiableJsonObject equality and
        // keeps no order; a file with two identical traces gives a set of one.
        Set<List<EquialiableJsonObject>> suite = new HashSet<>();
        for (int i = 0; i< jsonSuite.length(); i++){
            LinkedList<EquialiableJsonObject> test = new LinkedList<>();
            JSONArray jsonTest = jsonSuite.getJSONArray(i);
            for (int j = 0; j< jsonTest.length(); j++){
                JSONObject jsonEvent = jsonTest.getJSONObject(j);
                test.add(new EquialiableJsonObject(jsonEvent));
            }
            suite.add(test);
        }

        return suite;

    }



    /**
     * Unlike encode(Path), this overload lets write errors reach the caller.
     */
    public void writeJsonEvents(Path destination, Iterable<List<? extends JSONObject>> ensemble) throws IOException {
        try (BufferedWriter bw = Files.newBufferedWriter(destination)) {
            writeJsonEvents(bw, ensemble);
        }
    }

    public void writeJsonEvents(BufferedWriter bw,  Iterable<List<? extends JSONObject>> ensemble) throws IOException {
        try (JsonWriter jsonWriter = new JsonWriter(bw)) {
            jsonWriter.beginArray();
            ensemble.forEach(trace -> {
                try {
                    jsonWriter.beginArray();
                    // The Rhino context is held only while this trace's events are written.
                    try (Context c = BPjs.enterRhinoContext()) {
                        for (JSONObject bEvent : trace)
                            jsonWriter.jsonValue(bEvent.toString());
                    }
                    jsonWriter.endArray();
                } catch (IOException e) {
                    // As in encode, a failed trace is logged and the remaining traces are still
                    // written.
                    Main.log.error("Failed to write Array to json: " + trace.stream().map(Object::toString).collect(Collectors.joining(", ")));
                }
            });
            jsonWriter.endArray();
        }
    }



}
