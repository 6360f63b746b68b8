import java.io.File;
import java.util.List;

import com.selbenix.ErrorInfo;
import com.selbenix.FileInfo;
import com.selbenix.PocketDisk;

/**
 * Example: uploads a file for a user, lists the user's files and downloads the file under another
 * name. Arguments: user code, file, and the folder to download into (default target/downloads).
 */
public class PocketDiskExample {

	public static void main(String[] args) throws Exception {
		String userCode = args[0];
		File file = new File(args[1]);
		String saveDir = (args.length > 2 ? args[2] : "target/downloads") + File.separator;

		PocketDisk disk = new PocketDisk();
		disk.init();

		String fileId = disk.uploadFile(userCode, file);
		System.out.println("uploadFile: " + fileId + lastError(disk, "-1".equals(fileId) || fileId == null));

		List<FileInfo> files = disk.listFiles(userCode);
		System.out.println("listFiles: " + (files == null ? "null" + lastError(disk, true) : files.size() + " file(s)"));
		if (files != null) {
			for (FileInfo f : files) {
				System.out.println("  " + f.getId() + "  " + f.getName() + "  " + f.getSize() + " bytes  " + f.getLastModified());
			}
		}

		String copyName = "copy-of-" + file.getName();
		boolean downloaded = disk.downloadFile(userCode, fileId, saveDir, copyName);
		System.out.println("downloadFile: " + downloaded + (downloaded ? " -> " + saveDir + copyName : lastError(disk, true)));
	}

	private static String lastError(PocketDisk disk, boolean failed) {
		ErrorInfo error = disk.getLastError();
		return failed && error != null ? " (error " + error.getCode() + ": " + error.getMsg() + ")" : "";
	}
}
