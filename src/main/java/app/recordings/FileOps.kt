/*
 * Moves and copies recording files, loosens file permissions and removes folders left empty. The
 * work is done by the stateless nested FileOperations class, and the companion exposes part of it
 * as static calls on one shared instance. Relocating a recording runs in order: build the expected
 * path, move the file (a rename that falls back to copy then delete), remove the emptied source
 * folder, then store the new path in the database.
 */
package app.recordings

import android.content.Context
import android.util.Log
import com.solsalia.callrecordercore.RecordingEntry
import com.solsalia.callrecordercore.CallDatabase
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class FileOps
{
    class FileOperations()
    {
        /**
         * The one-argument setReadable and setWritable change the owner's permissions only, and
         * their returned flags are not checked.
         */
        fun makeReadableWritable(filepath: String)
        {
            val folder = File(filepath)
            folder.setReadable(true)
            folder.setWritable(true)
        }

        /**
         * Walks the tree top-down, root included, and changes only entries that cannot be read;
         * readable entries keep their write permission as it is.
         */
        fun makeFolderReadable(filepath: String)
        {
            File(filepath).walk().forEach {
                if (!it.canRead()) {
                    makeReadableWritable(it.absolutePath)
                }
            }
        }

        @Throws(IOException::class)
        fun moveFile(srcPath: File, dstPath: File)
        {
            //Create the target folder
            val destination_folder = dstPath.parentFile

            if(destination_folder.exists() == false)
            {
                destination_folder.mkdirs()
            }

            //Move the file
            val result = srcPath.renameTo(dstPath)

            //Copy the file over if the move failed
            if(result == false)
            {
                // renameTo reports failure by returning false rather than throwing, for example
                // across file systems, so the bytes are copied and the source is removed
                // afterwards.
                Log.d("SyncService", "Move failed copying")
                try
                {
                    copyFile(srcPath, dstPath)
                }
                catch (e: IOException)
                {
                    // Only a copy that was started is removed; a target left by an earlier move stays.
                    if (srcPath.exists()) dstPath.delete()
                    // Rethrown after cleanup, so the caller still sees the move as failed and the
                    // source stays where it was.
                    throw e
                }

                // The source is deleted only once the target exists; if that delete fails, both
                // files remain and the call still returns normally.
                if (dstPath.exists())
                {
                    Log.d("SyncService", "File copied - Deleting original")
                    if (!srcPath.delete())
                    {
                        Log.d("SyncService", "Failed to delete original")
                    }
                }
            }
        }

        /**
         * Streams the source in 1 KB chunks into the target, creating its folder first;
         * FileOutputStream truncates an existing target, so it is overwritten.
         */
        @Throws(IOException::class)
        fun copyFile(sourceLocation: File, targetLocation: File)
        {
            val target_folder = targetLocation.parentFile
            if(!target_folder.exists())
            {
                target_folder.mkdirs()
            }

            val inStream: InputStream = FileInputStream(sourceLocation)
            val outStream: OutputStream = FileOutputStream(targetLocation)

            val buffer = ByteArray(1024)
            var length: Int

            // copy
            length = inStream.read(buffer)
            // read returns -1 at end of stream, which ends the loop; a 2500-byte file is written
            // as 1024, 1024 and 452 bytes.
            while (length > 0) {
                outStream.write(buffer, 0, length)
                length = inStream.read(buffer)
            }
            inStream.close()
            outStream.close()
        }


        /**
         * Takes the path of a file, not a folder, and deletes that file's parent once nothing else
         * is in it; it is called after a move so the old folder does not linger.
         */
        fun deleteEmptyFolder(filepath : String)
        {
            //Get the parent of the file
            val file = File(filepath)
            val parent = file.parentFile

            //Delete this folder if it is empty or contains only .nomedia
            parent?.let {
                if (it.exists())
                {
                    // listFiles gives null if the parent is not a directory or cannot be read, and
                    // then neither branch does anything.
                    val files = it.listFiles()

                    // The .nomedia marker is removed first because File.delete cannot remove a
                    // directory that still has entries.
                    if(files != null && files.size == 1 && files[0].name == ".nomedia")
                    {
                        if(files[0].delete())
                        {
                            it.delete()
                        }
                    }
                    else
                    if (files != null && files.isEmpty())
                    {
                        it.delete()
                    }
                }
            }
        }

        /**
         * Move errors are logged here, not thrown to the caller.
         */
        fun relocateRecording(context: Context,
                              recordingsManager: CallDatabase,
                              recording: RecordingEntry)
        {
            //Step 1. Check this type of recording is movable
            if(recording.flags != 0)
            {
                // Only items whose file location (flags) is 0 are relocated.
                return
            }

            val fileName = recording.fileName
            val date = recording.date
            // Takes everything after the first dot: "call.m4a" gives "m4a", "a.b.m4a" gives
            // "b.m4a", and a name with no dot gives the whole name, since indexOf returns -1.
            val extension = fileName.substring(fileName.indexOf(".") + 1)
            val externalPath = false

            val currentPath = recording.filePath
            val expectedPath = AudioRecorder.formatFilePath(context, recording.lookupKey,
                    recording.category, extension, date, recording.isPositionSet, externalPath)

            //If the file was completed move it
            if (recording.isCompletedStatus)
            {
                // An empty current or expected path skips the move, but the database update below
                // can still run.
                if (currentPath.isNotEmpty())
                {
                    if (expectedPath.isNotEmpty())
                    {
                        try
                        {
                            moveFile(File(currentPath), File(expectedPath))

                            try
                            {
                                // Uses the old path so that the folder the file came from is
                                // pruned.
                                deleteEmptyFolder(currentPath)
                            }
                            catch (e: SecurityException)
                            {
                                Log.e("SyncService", "Failed to delete parent directory")
                            }
                        }
                        catch (e: IOException)
                        {
                            Log.e("SyncService", "Failed to move file", e)
                        }
                    }
                }
            }


            //Update the stored path once the file is at its expected location, or if it was not completed
            if (File(expectedPath).exists() || !recording.isCompletedStatus)
            {
                // For a recording that is not completed, the stored path changes even though no
                // file was moved; the old path, the new path and the value 2 are passed.
                recordingsManager.updateFilePathAndLocation(currentPath, expectedPath, 2)
            }
        }

    }

    companion object
    {
        private val helper = FileOperations()

        @JvmStatic
        @Throws(IOException::class)
        fun copyFile(sourceLocation: File, targetLocation: File)
        {
            helper.copyFile(sourceLocation, targetLocation)
        }

        @JvmStatic
        fun makeFolderReadable(filepath: String)
        {
            helper.makeFolderReadable(filepath)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun moveFile(srcPath: File, dstPath: File)
        {
            helper.moveFile(srcPath, dstPath)
        }

        @JvmStatic
        fun relocateRecording(context: Context,
                              recordingsManager: CallDatabase,
                              recording: RecordingEntry)
        {
            helper.relocateRecording(context, recordingsManager, recording)
        }
    }
}
