/*
 * Serializes a B-program state-space graph into one JSON object using Gson's streaming writer. The
 * object holds header fields, then a nodes array and an edges array. write drives the sequence:
 * addNodes and addEdges each walk space.getNodes(), and addStatements and addEvents fill the
 * nested arrays for each node and edge. Nodes and edges share the id form "n" plus space.idOf, so
 * an edge's source and target match node ids. All helpers append to the one JsonWriter, so each
 * must close every object and array it opens before returning.
 */
package torrotro.reports;

import com.google.gson.stream.JsonWriter;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.BThreadSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SyncStatement;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Scriptable;

import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;

/**
 * An implementation of {@link BProgramStateSpaceWriter} which writes to a
 * JSON-formatted file.
 * 
 */
public class JsonStateSpaceWriter implements BProgramStateSpaceWriter {

	/**
	 * Emitted as the top-level "version" value, so it should change whenever the layout written
	 * below changes.
	 */
	public static final String JSON_VERSION = "0.5.0";

	@Override
	public void write(BProgramStateSpace space, BufferedWriter out) throws IOException {
		// The writer streams straight into out, and closing it at the end also closes out, so the
		// caller cannot keep writing to that stream afterwards.
		JsonWriter jsonWriter = new JsonWriter(out);
		jsonWriter.beginObject();
		jsonWriter.name("version").value(JSON_VERSION);
		jsonWriter.name("start").value("n" + space.idOf(space.getStartNode()));
		// Local time with no zone offset, taken when writing starts.
		jsonWriter.name("runDate").value(DateTimeFormatter.ISO_DATE_TIME.format(LocalDateTime.now()));
		jsonWriter.name("pathCount").value(-1L);
		jsonWriter.name("nodes");
		addNodes(space, jsonWriter);
		jsonWriter.name("edges");
		addEdges(space, jsonWriter);
		jsonWriter.endObject();
		jsonWriter.close();
	}

	private void addNodes(BProgramStateSpace space, JsonWriter writer) throws IOException {

		writer.beginArray();
		// Lambdas cannot throw checked exceptions, so write failures inside them surface as
		// UncheckedIOException rather than as the declared IOException.
		space.getNodes().stream().forEach((StateSpaceNode spaceNode) -> {
			// The cast assumes every node in the space is a BpssNode; any other node type fails
			// with ClassCastException.
			BpssNode node = (BpssNode) spaceNode;
			BProgramSyncSnapshot bpss = node.getBpss();
			try {
				writer.beginObject();
				writer.name("id").value("n" + space.idOf(node));
				writer.name("hot").value(bpss.isHot());
				writer.name("valid").value(bpss.isStateValid());
				writer.name("statements");
				addStatements(writer, bpss);
				writer.endObject();
			} catch (IOException e) {
				throw new UncheckedIOException(String.format("Failed to write node: %s to json", bpss), e);
			}
		});
		writer.endArray();
	}

	private void addStatements(JsonWriter writer, BProgramSyncSnapshot bpss) throws IOException {
		writer.beginArray();
		bpss.getBThreadSnapshots().stream().forEach((BThreadSyncSnapshot btss) -> {
			SyncStatement syst = btss.getSyncStatement();
			try {
				writer.beginObject();
				writer.name("name").value(btss.getName());
				writer.name("isHot").value(syst.isHot());
				writer.name("requests");
				writer.beginArray();
				// Each requested event becomes its own array element, while waitFor, block and
				// interrupt below are each written as a single value.
				syst.getRequest().stream().forEach(e -> JsonTraceCodecUtils.writeBPObject(writer, e));
				writer.endArray();
				writer.name("waitFor");
				JsonTraceCodecUtils.writeBPObject(writer, syst.getWaitFor());
				writer.name("block");
				JsonTraceCodecUtils.writeBPObject(writer, syst.getBlock());
				writer.name("interrupt");
				JsonTraceCodecUtils.writeBPObject(writer, syst.getInterrupt());
				writer.endObject();
			} catch (IOException e) {
				throw new UncheckedIOException(String.format("Failed to write statements: %s to json", btss), e);
			}
		});
		writer.endArray();
	}

	/**
	 * Add all edges of the graph.
	 * 
	 * @param space
	 * @param writer
	 * @throws IOException
	 */
	private void addEdges(BProgramStateSpace space, JsonWriter writer) throws IOException {

		writer.beginArray();
		space.getNodes().stream().forEach((StateSpaceNode from) -> {
			String fromId = "n" + space.idOf(from);
			Set<StateSpaceEdge> outEdges = space.getOutgoingEdges(from);
			outEdges.forEach(edge -> {
				StateSpaceNode to = edge.getDest();
				String toId = "n" + space.idOf(to);

				// Holds at most one event, so a BEventEdge always gets an events array with
				// exactly one element.
				Set<BEvent> evts = new HashSet<>();
				if (edge instanceof BEventEdge) {
					evts.add(((BEventEdge) edge).getBEvent());
				}

				try {
					writer.beginObject();
					writer.name("source").value(fromId);
					writer.name("target").value(toId);
					writer.name("events");
					// Edges that are not BEventEdge get "events": null rather than an empty array.
					if (edge instanceof BEventEdge)
						addEvents(writer, evts);
					else
						writer.nullValue();
					writer.endObject();
				} catch (IOException ex) {
					throw new UncheckedIOException(String.format("Failed to write edge: (%s, %s) to json", fromId, toId), ex);
				}
			});
		});
		writer.endArray();
	}

	private void addEvents(JsonWriter writer, Set<BEvent> bEvents) throws IOException {
		writer.beginArray();
		bEvents.stream().forEach((BEvent bEvent) -> {
			try {
				writer.beginObject();
				writer.name("name").value(bEvent.getName());
				Object bEventData = bEvent.getData();
				// A null payload leaves out the data key entirely instead of writing null.
				if (bEventData != null) {
					writer.name("data");
					// Scriptable data is turned into JSON text and stored as a quoted string
					// value; other data goes through writeBPObject.
					if (bEventData instanceof Scriptable) {
						writer.value(JsonTraceCodecUtils.getJsonUsingJavascript(bEventData));
					} else {
						JsonTraceCodecUtils.writeBPObject(writer, bEventData);
					}
				}
				writer.endObject();
			} catch (IOException ex) {
				throw new UncheckedIOException(String.format("Failed to write Bevent: %s", bEvent), ex);
			}
		});
		writer.endArray();
	}
}
