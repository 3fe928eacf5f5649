/* Stand-in for the platform's RecordableResultSet: a ResultSet that can rewind to a recorded row. */
package br.com.meldaria.jape.dao;

import java.sql.ResultSet;

public interface RecordableResultSet extends ResultSet {
	/** Marks the current row (or the position before the first row) as the recording start. */
	void startRecording();

	/** Drops the rows recorded before the current row: the recording now starts at the current row. */
	void discardPastRecording();

	/** Moves the cursor back to the recording start; that row is the current row again. */
	void gotoStartRecording();
}
