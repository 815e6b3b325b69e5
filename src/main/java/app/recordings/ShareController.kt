/*
 * Starts a background conversion of one recording for sharing and opens the share screen.
 * shareRecording is the entry point: it checks the converter binder and either shows an error
 * dialog or calls startShare. startShare sets ConverterService's static notification values,
 * builds a ConvertRequest whose output name comes from getOutputPath and getOutputExtension,
 * starts the service and then launches ShareActivity. A companion FormatChecker separately tells
 * whether a file has a supported audio extension.
 */
package app.recordings

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.solsalia.audioservice.coverter.ConverterService
import com.solsalia.callrecordercore.AppSettings
import com.solsalia.callrecordercore.RecordingDetailsActivity
import com.solsalia.callrecordercore.RecordingEntry
import com.solsalia.callrecordercore.ShareActivity
import com.solsalia.callrecorderpro.R
import app.convert.ConvertRequest
import java.io.File

class ShareController(private val activity: AppCompatActivity, private val recordingEntry: RecordingEntry)
{
    /**
     * Copied from the entry at construction; both the conversion input and the output name in
     * getOutputPath are taken from this value.
     */
    var filePath: String = ""

    class FormatChecker
    {
        // Returns false for a missing file; otherwise compares the text after the last dot
        // case-insensitively, so "rec.M4A" passes and "rec.wav" does not.
        fun isSupportedAudio(filename: String): Boolean
        {
            val f: File = File(filename)
            if(f.exists() == false)
            {
                return false
            }

            val ext = f.extension.lowercase()

            return when(ext)
            {
                "m4a" -> true
                "amr" -> true
                "aac" -> true
                else -> false
            }
        }
    }


    init
    {
        filePath = recordingEntry.filePath
    }

    private fun startShare(startTime: Long, endTime: Long, count: Int, isPlayAfter: Boolean, destMode: Int)
    {
        // These values are set statically on ConverterService rather than carried in the intent,
        // and they are set before the service is started below.
        ConverterService.setReturnClass(ShareActivity::class.java.canonicalName)
        ConverterService.setMessage(activity.getString(R.string.converting_message))
        ConverterService.setChannelName(activity.getString(R.string.notification_channel_convert_name))
        ConverterService.setChannelDescription(activity.getString(R.string.notification_channel_convert_desc))

        val convertIntent = Intent(activity, ConverterService::class.java)
        convertIntent.setAction("converterservice.convert")

        //Ensure the share directory exists
        File(ShareActivity.getEditedDir(activity)).mkdirs()

        //Load the metadata hashmap
        val meta = hashMapOf<String, String>()
        // Each map value must be a non-null String, so a missing prefix becomes an empty string
        // here, while the contactKey intent extra below may carry null.
        meta["title"] = recordingEntry.origin
        meta["description"] = recordingEntry.key
        meta["contactKey"] = recordingEntry.prefix ?: ""
        meta["name"] = RecordingEntry.getDisplayName(activity, recordingEntry)
        meta["time"] = recordingEntry.fullDateTime
        meta["duration"] = recordingEntry.kindLabel
        meta["phoneNumber"] = recordingEntry.lookupKey
        meta["timestamp"] = recordingEntry.date.time.toString()
        meta["contactName"] = recordingEntry.name
        meta["callType"] = recordingEntry.category.toString()
        meta["editable"] = recordingEntry.mediaType.toString()
        meta["parent"] = recordingEntry.recordingNumber.toString()
        meta["recordingmode"] = recordingEntry.source.toString()

        val inputPath = filePath
        val inputFileName = File(inputPath).name
        // Chosen before the service starts, so this request keeps the first free numbered name.
        val outputPath = getOutputPath(activity)
        val request = ConvertRequest(inputPath, outputPath, startTime, endTime,
                recordingEntry.recordingNumber, meta,
                -1, 0)

        convertIntent.putExtra("request", request)
        AppSettings.startServiceCompat(activity, convertIntent)

        //Send the intent (will open Share Activity)
        val intent = Intent(activity, ShareActivity::class.java)
        intent.putExtra("id", recordingEntry.recordingNumber)
        intent.putExtra("subject", recordingEntry.origin)
        intent.putExtra("body", recordingEntry.key)
        intent.putExtra("count", count)
        // shareRecording always passes false for isPlayAfter, so on that path is_share is false.
        intent.putExtra("is_share", isPlayAfter)
        intent.putExtra("contactKey", recordingEntry.prefix)

        activity.startActivity(intent)
    }

    /**
     * The folder is joined to the name with no separator, so getEditedDir must end with one; for
     * "call.amr" that converts to m4a, the first free name is dir + "call_part_1.m4a", then
     * "_part_2" and so on.
     */
    private fun getOutputPath(context: Context): String
    {
        val file = File(filePath)
        val base_name = file.nameWithoutExtension
        val ext = getOutputExtension()
        val dir = ShareActivity.getEditedDir(context)

        for(i in 1 until 10000)
        {
            val candidate = String.format("%s%s_part_%d.%s",
                    dir, base_name, i, ext)

            if(File(candidate).exists() == false)
            {
                return candidate
            }
        }

        // Reached only when parts 1 to 9999 all exist; this unnumbered name is returned whether or
        // not a file with that name is already there.
        return String.format("%s%s_part.%s", dir, base_name, ext)
    }

    fun shareRecording(conv: ConverterService.ConverterBinder, startTime: Long, endTime: Long, count: Int, destMode: Int)
    {
        // A missing request counts as a different recording, so the dialog shows only while the
        // converter is running, and a running conversion of this same recording does not block a
        // new share.
        val sharingOther = conv.request?.let {
            it.itemId != recordingEntry.recordingNumber
        } ?: true

        //Don't share another recording while a conversion of a different one is running
        val shouldDenyPlay = (conv.isRunning() && sharingOther)

        if(shouldDenyPlay)
        {
            RecordingDetailsActivity.PlayErrorDialog().show(activity.supportFragmentManager, "ShareConvertInProgress")
        }
        else
        {
            startShare(startTime, endTime, count, false, destMode)
        }
    }

    /**
     * Example: an "AMR" recording with hasSourceTwo true gets "m4a"; any other recording keeps its
     * own extension with its original letter case.
     */
    fun getOutputExtension(): String
    {
        if (recordingEntry.hasSourceTwo() && recordingEntry.extension.equals("amr", ignoreCase = true))
        {
            return "m4a"
        }
        return recordingEntry.extension
    }

    /**
     * Gives Java callers a static check backed by one shared checker, which holds no state.
     */
    companion object
    {
        private val formatChecker = FormatChecker()

        @JvmStatic
        fun isPlayableFormat(filename: String): Boolean
        {
            return formatChecker.isSupportedAudio(filename)
        }
    }
}
