// Stand-in for Evernote's note store, which can't be had here: a small HTTP server that answers
// the note-store calls the app makes (findNotes, getNote, listNotebooks) in Thrift's binary form,
// with evernote-api's own types. It serves the notes of one folder: each file is a note (its name
// the title, its text the body of the note's ENML), and the image files named after it
// (NAME.png, NAME-2.jpg, ...) are its resources.
//
// Start: java -cp <evernote-api jar> stubs/evernote/evernotestub/EvernoteNoteStore.java FOLDER [PORT]
package evernotestub;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.thrift.TApplicationException;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocol;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class EvernoteNoteStore {
	private final HttpServer server;
	private final File folder;

	public EvernoteNoteStore(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		EvernoteNoteStore store = new EvernoteNoteStore(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8092);
		store.start();
		System.out.println("Note store: " + store.url());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The note-store URL to leave in the SDK's sign-in result. */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/shard/s1/notestore";
	}

	private void handle(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			TProtocol in = new TBinaryProtocol(new BytesTransport(ex.getRequestBody().readAllBytes(), null));
			TProtocol reply = new TBinaryProtocol(new BytesTransport(null, out));
			TMessage call = in.readMessageBegin();
			// The authentication token in field 1 is read but never checked, unlike Evernote's
			// service, which rejects a call with an invalid token.
			Object[] args = readArgs(in);
			in.readMessageEnd();
			reply.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
			reply.writeStructBegin(new TStruct(call.name + "_result"));
			switch (call.name) {
			case "findNotes":
				// The filter is ignored: every note of the folder is listed, newest file first,
				// unlike Evernote's service, which applies the filter's words, notebook and order.
				writeSuccess(reply, findNotes((NoteFilter) args[2], (Integer) args[3], (Integer) args[4]));
				break;
			case "getNote":
				writeSuccess(reply, note(find((String) args[2]), Boolean.TRUE.equals(args[3]), Boolean.TRUE.equals(args[4])));
				break;
			case "listNotebooks":
				// Only one notebook, named after the folder, is answered, where Evernote's service
				// lists all of the account's notebooks.
				Notebook notebook = new Notebook();
				notebook.setGuid("notebook-" + folder.getName());
				notebook.setName(folder.getName());
				notebook.setDefaultNotebook(true);
				reply.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
				reply.writeListBegin(new TList(TType.STRUCT, 1));
				notebook.write(reply);
				reply.writeListEnd();
				reply.writeFieldEnd();
				break;
			default:
				out.reset();
				reply.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
				new TApplicationException(TApplicationException.UNKNOWN_METHOD, call.name).write(reply);
				reply.writeMessageEnd();
				send(ex, 200, out.toByteArray());
				return;
			}
			reply.writeFieldStop();
			reply.writeStructEnd();
			reply.writeMessageEnd();
			send(ex, 200, out.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			// A failed call, such as getNote for a title no file has, answers HTTP 500 with the
			// exception's text. Evernote's service answers with a Thrift exception in the reply,
			// such as EDAMNotFoundException.
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A call's arguments by field id; structs are read as the types the calls take. */
	private static Object[] readArgs(TProtocol in) throws TException {
		Object[] args = new Object[8];
		in.readStructBegin();
		for (TField f = in.readFieldBegin(); f.type != TType.STOP; f = in.readFieldBegin()) {
			if (f.id < args.length && f.type == TType.STRING) {
				args[f.id] = in.readString();
			} else if (f.id < args.length && f.type == TType.I32) {
				args[f.id] = in.readI32();
			} else if (f.id < args.length && f.type == TType.BOOL) {
				args[f.id] = in.readBool();
			} else if (f.id < args.length && f.type == TType.STRUCT) {
				NoteFilter filter = new NoteFilter();
				filter.read(in);
				args[f.id] = filter;
			} else {
				TProtocolUtil.skip(in, f.type);
			}
			in.readFieldEnd();
		}
		in.readStructEnd();
		return args;
	}

	private static void writeSuccess(TProtocol out, com.evernote.thrift.TBase<?> value) throws TException {
		out.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
		value.write(out);
		out.writeFieldEnd();
	}

	/** The folder's notes, most recently changed first. */
	private List<File> noteFiles() {
		List<File> notes = new ArrayList<File>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && mime(f) == null) {
					notes.add(f);
				}
			}
		}
		notes.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		return notes;
	}

	private File find(String guid) {
		for (File f : noteFiles()) {
			if (title(f).equals(guid)) {
				return f;
			}
		}
		throw new IllegalArgumentException("no note " + guid);
	}

	private NoteList findNotes(NoteFilter filter, int offset, int max) throws Exception {
		List<File> files = noteFiles();
		NoteList list = new NoteList();
		list.setStartIndex(offset);
		list.setTotalNotes(files.size());
		list.setNotes(new ArrayList<Note>());
		for (int i = offset; i < files.size() && i < offset + max; i++) {
			list.getNotes().add(note(files.get(i), false, false));
		}
		return list;
	}

	private Note note(File file, boolean withContent, boolean withResourcesData) throws Exception {
		String title = title(file);
		Note note = new Note();
		// Note guids here are the file titles, not the generated GUIDs that Evernote's service
		// assigns.
		note.setGuid(title);
		note.setTitle(title);
		note.setCreated(file.lastModified());
		note.setUpdated(file.lastModified());
		note.setActive(true);
		note.setNotebookGuid("notebook-" + folder.getName());
		StringBuilder media = new StringBuilder();
		List<Resource> resources = new ArrayList<Resource>();
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			if (mime(f) != null && (name.startsWith(title + ".") || name.startsWith(title + "-"))) {
				byte[] body = Files.readAllBytes(f.toPath());
				byte[] hash = MessageDigest.getInstance("MD5").digest(body);
				Data data = new Data();
				data.setBodyHash(hash);
				data.setSize(body.length);
				if (withResourcesData) {
					data.setBody(body);
				}
				Resource res = new Resource();
				res.setGuid(title + "/" + name);
				res.setNoteGuid(title);
				res.setMime(mime(f));
				res.setData(data);
				resources.add(res);
				media.append("<en-media type=\"").append(mime(f)).append("\" hash=\"").append(hex(hash)).append("\"/>");
			}
		}
		if (!resources.isEmpty()) {
			note.setResources(resources);
		}
		if (withContent) {
			String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><en-note>" + body + media + "</en-note>");
		}
		return note;
	}

	private static String title(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static String mime(File f) {
		String name = f.getName().toLowerCase(Locale.ROOT);
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
		if (name.endsWith(".gif")) return "image/gif";
		return null;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/x-thrift");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	/** Thrift's transport over a request's bytes and a reply's buffer. */
	private static class BytesTransport extends TTransport {
		private final byte[] in;
		private final ByteArrayOutputStream out;
		private int pos;

		BytesTransport(byte[] in, ByteArrayOutputStream out) {
			this.in = in;
			this.out = out;
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public void open() {
		}

		@Override
		public void close() {
		}

		@Override
		public int read(byte[] buf, int off, int len) {
			int n = Math.min(len, in.length - pos);
			System.arraycopy(in, pos, buf, off, n);
			pos += n;
			return n;
		}

		@Override
		public void write(byte[] buf, int off, int len) {
			out.write(buf, off, len);
		}
	}
}
