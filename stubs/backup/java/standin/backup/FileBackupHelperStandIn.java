// Stand-in for the native half of Android's file backup helpers (FileBackupHelperBase, under
// FileBackupHelper and SharedPreferencesBackupHelper), which Robolectric, the app's host here, does
// not have: there its native calls do nothing, so a backup holds no entity and a restore writes no
// file. Registered as a Robolectric shadow (src/test/resources/robolectric.properties). A backup
// writes each of the helper's files that exists as one entity, keyed as the helper keys it, holding
// the file's bytes; every backup is a full one (no state of earlier backups is kept). A restore
// writes an entity's bytes back to its file, making the folder it is in.
package standin.backup;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class FileBackupHelperStandIn {

    /** files are the full paths, keys the entity keys of the same files. */
    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) {
        try {
            for (int i = 0; i < files.length; i++) {
                File file = new File(files[i]);
                if (file.isFile()) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    data.writeEntityHeader(keys[i], bytes.length);
                    data.writeEntityData(bytes, bytes.length);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Backup failed", e);
        }
    }

    @Implementation
    protected boolean writeFile(File f, BackupDataInputStream in) {
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[in.size()];
        try (FileOutputStream out = new FileOutputStream(f)) {
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count <= 0) {
                    break;
                }
                read += count;
            }
            out.write(bytes, 0, read);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
