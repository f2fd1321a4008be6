/*
 * Reads one compiled script into memory, from a .rc archive when Settings.useArchive is set and
 * otherwise from a classpath resource, then loads each script it names through ScriptManager. Both
 * sources share one layout: script names, labels, entry point, symbols, strings and procedures
 * made of byte chunks. instantiate creates Animators that start at the entry point, and
 * findProcedure and findLabel resolve names against the loaded tables.
 */
package script;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import KGame.ResPack;
import KGame.Utils;

public final class ScriptFile {
	/**
	 * Index of this file in ScriptManager.scripts, copied into every Animator that instantiate
	 * creates.
	 */
	public int slot;
	private int refCount = 0;
	public String path;
	private InputStream stream;
	private DataInputStream reader;
	private int entryPoint;

	public String[] scriptNames;
	private ScriptSymbol[] labels;
	/**
	 * One empty LazyText per label, created in the same order as labels.
	 */
	public LazyText[] values;
	public String[] strings;
	private String[] symbols;
	public ScriptProcedure[] procedures;

	/**
	 * Static, so one open pack is shared by every ScriptFile, while loadedPath belongs to each
	 * instance.
	 */
	private static ResPack pack = null;
	private String loadedPath = null;

	public final void load(String path) {
		if (game2.Settings.useArchive) {
			InputStream archiveStream = null;
			this.path = path;
			// Searching from index 1 skips the leading slash, so a path such as /a.s has no
			// further slash and is read from /ss.rc.
			int slash = path.indexOf('/', 1);
			String archive = null;
			if (slash == -1) {
				archive = "/ss.rc";
			} else {
				// 子目录中的脚本从以目录命名的 .rc 包中读取
				String[] scriptPathArray = Utils.split(path, '/');
				// The archive name joins every segment but the last and adds .rc, while the entry
				// looked up inside it keeps only the last directory and the file name.
				archive = "";
				for (int i = 0; i < scriptPathArray.length - 1; i++) {
					archive = new StringBuffer().append(archive).append("/").append(scriptPathArray[i]).toString();

				}
				archive = new StringBuffer().append(archive).append(".rc").toString();

				path = new StringBuffer().append("/").append(scriptPathArray[scriptPathArray.length - 2]).append("/").append(scriptPathArray[scriptPathArray.length - 1]).toString();
			}

			try {
				try {
					if (pack == null) {
						pack = ResPack.open(archive);
						this.loadedPath = archive;
					} else if (this.loadedPath != archive) {
						pack = ResPack.open(archive);
						this.loadedPath = archive;
					}
					if (pack != null) {
						byte[] data;
						// A missing entry leaves archiveStream null, which ends in the not-found
						// message below.
						if ((data = pack.getData(path)) != null) {
							System.out.println(new StringBuffer().append("ScriptName:").append(path).toString());
							System.out.println(data.length);
							archiveStream = new ByteArrayInputStream(data);
						}
						pack.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				this.reader = new DataInputStream(archiveStream);

				if (archiveStream == null) {
					System.out.println(new StringBuffer().append("脚本").append(path).append("没有找到").toString());
					return;
				}

				// Each section is an int count followed by that many entries; a truncated stream
				// throws and lands in the outer catch, leaving procedures null.
				int scriptSize = this.reader.readInt();
				this.scriptNames = new String[scriptSize];
				for (int i = 0; i < scriptSize; i++)
					this.scriptNames[i] = this.reader.readUTF();

				int labelSize = this.reader.readInt();
				this.values = new LazyText[labelSize];
				this.labels = new ScriptSymbol[labelSize];
				// A label is a UTF name plus the int that findLabel returns; its LazyText sits at
				// the same index.
				for (int i = 0; i < labelSize; i++) {
					this.values[i] = new LazyText();
					this.labels[i] = new ScriptSymbol();
					this.labels[i].name = this.reader.readUTF();
					this.labels[i].index = this.reader.readInt();
				}

				this.entryPoint = this.reader.readInt();

				int symbolSize = this.reader.readInt();
				this.symbols = new String[symbolSize];
				for (int i = 0; i < symbolSize; i++)
					this.symbols[i] = this.reader.readUTF();

				int stringSize = this.reader.readInt();
				this.strings = new String[stringSize];
				for (int i = 0; i < stringSize; i++)
					this.strings[i] = this.reader.readUTF();

				int procedureSize = this.reader.readInt();
				this.procedures = new ScriptProcedure[procedureSize];
				// A procedure holds a UTF name, an int id and a chunk count, and each chunk is an
				// int length followed by that many bytes.
				for (int i = 0; i < procedureSize; i++) {
					this.procedures[i] = new ScriptProcedure();
					this.procedures[i].name = this.reader.readUTF();
					this.procedures[i].id = this.reader.readInt();
					int chunkSize = this.reader.readInt();
					this.procedures[i].chunks = new byte[chunkSize][];
					for (int j = 0; j < chunkSize; j++) {
						int opcodeSize = this.reader.readInt();
						this.procedures[i].chunks[j] = new byte[opcodeSize];
						for (int k = 0; k < opcodeSize; k++)
							this.procedures[i].chunks[j][k] = this.reader.readByte();
					}
				}

				archiveStream.close();
				this.reader = null;

			} catch (Exception e) {
				e.printStackTrace();
				// Null procedures marks a failed load, and the scripts it names are then not
				// loaded.
				this.procedures = null;
				return;
			}

			// Names become paths such as battle to /battle.s; because this.path is set before
			// reading, a script naming itself or a cycle is matched by path in findOrLoadScript
			// rather than given a new slot.
			int size = this.scriptNames.length;
			for (int i = 0; i < size; i++) {
				String t = new StringBuffer().append("/").append(this.scriptNames[i]).append(".s").toString();
				ScriptManager.findOrLoadScript(t);
			}
			return;
		}

		this.path = path;
		try {
			this.stream = getClass().getResourceAsStream(path);
			this.reader = new DataInputStream(this.stream);

			// getResourceAsStream returns null for a missing resource, so the not-found case
			// returns before any read.
			if (this.stream == null) {
				System.out.println(new StringBuffer().append("脚本").append(path).append("没有找到").toString());
				return;
			}

			int scriptSize = reader.readInt();
			scriptNames = new String[scriptSize];

			for (int i = 0; i < scriptSize; i++)
				scriptNames[i] = reader.readUTF();

			int labelSize = reader.readInt();
			values = new LazyText[labelSize];
			labels = new ScriptSymbol[labelSize];
			for (int i = 0; i < labelSize; i++) {
				values[i] = new LazyText();
				labels[i] = new ScriptSymbol();
				labels[i].name = reader.readUTF();
				labels[i].index = reader.readInt();
			}

			entryPoint = reader.readInt();

			int symbolSize = reader.readInt();
			symbols = new String[symbolSize];
			for (int i = 0; i < symbolSize; i++)
				symbols[i] = reader.readUTF();

			int stringSize = reader.readInt();
			strings = new String[stringSize];
			for (int i = 0; i < stringSize; i++)
				strings[i] = reader.readUTF();

			int procedureSize = reader.readInt();
			procedures = new ScriptProcedure[procedureSize];
			for (int i = 0; i < procedureSize; i++) {
				procedures[i] = new ScriptProcedure();
				procedures[i].name = reader.readUTF();
				procedures[i].id = reader.readInt();
				int chunkSize = reader.readInt();
				procedures[i].chunks = new byte[chunkSize][];
				for (int j = 0; j < chunkSize; j++) {
					int opcodeSize = reader.readInt();
					procedures[i].chunks[j] = new byte[opcodeSize];
					for (int k = 0; k < opcodeSize; k++)
						procedures[i].chunks[j][k] = reader.readByte();
				}

			}

			this.stream.close();
			this.reader = null;
			this.stream = null;
		} catch (Exception e) {
			e.printStackTrace();
			procedures = null;
			return;
		}

		int size = this.scriptNames.length;
		for (int i = 0; i < size; i++) {
			String t = new StringBuffer().append("/").append(this.scriptNames[i]).append(".s").toString();
			ScriptManager.findOrLoadScript(t);
		}
	}

	/**
	 * The program counter is set after reset() so the Animator starts at this file's entry point.
	 */
	public final Animator instantiate(CommandHandler handler) {
		refCount++;
		Animator animator = new Animator(handler);
		animator.scriptSlot = slot;
		animator.reset();
		animator.programCounter = entryPoint;
		return animator;
	}

	/**
	 * Returns the array position of the first procedure with that name, not its id, or -1 when
	 * absent.
	 */
	public final int findProcedure(String name) {
		int count = procedures.length;
		for (int j = 0; j < count; j++) {
			if (procedures[j].name.equals(name)) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Returns the stored index of the first matching label, not its position, or -1 when absent.
	 */
	public final int findLabel(String name) {
		int count = labels.length;
		for (int i = 0; i < count; i++) {
			if (labels[i].name.equals(name)) {
				return labels[i].index;
			}
		}
		return -1;
	}
}
