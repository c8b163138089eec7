/**
 * One command of a loaded script: a node of ScriptRunner's doubly linked command list.
 */
final class ScriptCommand {

	int key;
	byte opcode;
	byte arg1;
	byte arg2;
	String text;
	ScriptCommand next = null;
	ScriptCommand prev = null;

	ScriptCommand(int key, byte opcode, byte arg1, byte arg2, String text) {
		this.key = key;
		this.opcode = opcode;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.text = text;
	}

	/**
	 * Callers read next before unlinking. The node drops its own links too, so unlinking it again
	 * (dispatch does, after a handler that cleared the list) leaves the list alone.
	 */
	final void unlink() {
		if (prev != null) {
			prev.next = next;
		}
		if (next != null) {
			next.prev = prev;
		}
		prev = null;
		next = null;
	}
}
