/*
 * Names the script to run, a file in the scripts folder, and keeps the infos that the running
 * script gives about itself. Choosing another script forgets the infos of the last one.
 */
package ss;

public class ScriptContainer {
	private String filename;
	private Object[] infos;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
		infos = null;
	}

	/**
	 * @return the arguments of IScript.setInfos in their order, null until the script gives them
	 */
	public Object[] getInfos() {
		return infos;
	}

	public void setInfos(Object ... infos) {
		this.infos = infos;
	}
}
