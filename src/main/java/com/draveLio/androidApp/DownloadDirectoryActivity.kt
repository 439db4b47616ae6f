package com.draveLio.androidApp

import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draveLio.androidApp.databinding.ActivityDownloadDirectoryBinding
import com.draveLio.androidApp.util.DownloadManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File

/**
 * 下载目录：列出 DownloadManager 下载目录中的文件，编辑模式下可重命名、删除
 */
class DownloadDirectoryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDownloadDirectoryBinding
    private lateinit var downloadDir: File

    private var files: List<File> = emptyList()
    private val selectedFiles = mutableSetOf<File>()
    private var isEditMode = false
    private val adapter = FileAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDownloadDirectoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        downloadDir = DownloadManager.getInstance(this).getDownloadDirectory()

        binding.btnBack.setOnClickListener { finish() }
        binding.btnEdit.setOnClickListener { toggleEditMode() }
        binding.btnSelectAll.setOnClickListener {
            // Select-all toggles. When every listed file is already selected it clears the
            // selection, otherwise it selects all. The isNotEmpty check stops an empty list (0 ==
            // 0) from counting as fully selected.
            if (files.isNotEmpty() && selectedFiles.size == files.size) selectedFiles.clear()
            else selectedFiles.addAll(files)
            adapter.notifyDataSetChanged()
            updateBottomBar()
        }
        // Rename needs exactly one selected file. With zero or several, singleOrNull gives null
        // and the click does nothing.
        binding.btnRename.setOnClickListener { selectedFiles.singleOrNull()?.let { showRenameDialog(it) } }
        binding.btnDelete.setOnClickListener { if (selectedFiles.isNotEmpty()) showDeleteDialog() }

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        loadFiles()
    }

    /**
     * Re-reads the directory, skips hidden entries and sorts newest first. listFiles returns null
     * when the directory is missing or unreadable, which shows the empty view.
     */
    private fun loadFiles() {
        files = downloadDir.listFiles()
            ?.filter { !it.isHidden }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
        // Drops selected entries that are no longer listed, so the counts and button states never
        // include vanished files. File equality compares paths.
        selectedFiles.retainAll(files.toSet())
        adapter.notifyDataSetChanged()
        binding.emptyView.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
        updateBottomBar()
    }

    private fun toggleEditMode() {
        isEditMode = !isEditMode
        binding.btnEdit.text = if (isEditMode) "完成" else "编辑"
        binding.bottomBar.visibility = if (isEditMode) View.VISIBLE else View.GONE
        // Leaving edit mode discards the selection, so rows lose their highlight and re-entering
        // starts empty.
        if (!isEditMode) selectedFiles.clear()
        adapter.notifyDataSetChanged()
        updateBottomBar()
    }

    private fun updateBottomBar() {
        binding.btnSelectAll.text = if (files.isNotEmpty() && selectedFiles.size == files.size) "取消全选" else "全选"
        binding.btnRename.isEnabled = selectedFiles.size == 1
        binding.btnDelete.isEnabled = selectedFiles.isNotEmpty()
        binding.btnDelete.text = if (selectedFiles.isEmpty()) "删除" else "删除(${selectedFiles.size})"
    }

    private fun showRenameDialog(file: File) {
        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val dialogView = layoutInflater.inflate(R.layout.dialog_rename, null)
        dialog.setContentView(dialogView)

        val etName = dialogView.findViewById<EditText>(R.id.etFileName)
        etName.setText(file.name)
        // 默认只选中扩展名前的部分
        val dotIndex = file.name.lastIndexOf('.')
        // dotIndex > 0 excludes names whose only dot is the leading one, such as ".nomedia".
        // Directories get the whole name selected. For example, "ep01.mp4" preselects "ep01".
        if (dotIndex > 0 && file.isFile) etName.setSelection(0, dotIndex) else etName.selectAll()

        dialogView.findViewById<View>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            val newName = etName.text.toString().trim()
            // An empty or unchanged name just closes the dialog without a toast.
            if (newName.isNotEmpty() && newName != file.name) {
                val target = File(downloadDir, newName)
                // 新名字不能含路径分隔符，也不能覆盖已有文件
                if (newName.contains('/') || target.exists() || !file.renameTo(target)) {
                    Toast.makeText(this, "重命名失败", Toast.LENGTH_SHORT).show()
                } else {
                    Log.d("DownloadDirectory", "重命名: ${file.name} -> $newName")
                    Toast.makeText(this, "重命名成功", Toast.LENGTH_SHORT).show()
                    // The old File no longer exists, so the selection is cleared before reloading.
                    selectedFiles.clear()
                    loadFiles()
                }
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showDeleteDialog() {
        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val dialogView = layoutInflater.inflate(R.layout.dialog_delete_file_confirm, null)
        dialog.setContentView(dialogView)

        dialogView.findViewById<TextView>(R.id.tvMessage).text = "确定删除这${selectedFiles.size}个文件吗？"
        dialogView.findViewById<View>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            // 分片目录等文件夹连同内容一起删除
            selectedFiles.forEach { it.deleteRecursively() }
            // Logged before clear, so the count is the number of files that deletion was attempted
            // on.
            Log.d("DownloadDirectory", "已删除 ${selectedFiles.size} 个文件")
            selectedFiles.clear()
            loadFiles()
            Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        dialog.show()
    }

    private inner class FileAdapter : RecyclerView.Adapter<FileAdapter.FileViewHolder>() {

        inner class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val fileIcon: ImageView = view.findViewById(R.id.fileIcon)
            val fileName: TextView = view.findViewById(R.id.fileName)
            val fileInfo: TextView = view.findViewById(R.id.fileInfo)
            val arrow: ImageView = view.findViewById(R.id.arrow)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder =
            FileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false))

        override fun getItemCount(): Int = files.size

        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            val file = files[position]
            val context = holder.itemView.context
            holder.fileName.text = file.name
            val date = DateFormat.format("yyyy-MM-dd HH:mm", file.lastModified())
            holder.fileInfo.text = if (file.isDirectory) "文件夹  $date"
            else "${Formatter.formatFileSize(context, file.length())}  $date"
            holder.fileIcon.setImageResource(if (file.isDirectory) R.drawable.ic_folder else R.drawable.ic_video_placeholder)
            // Rows are rebound by notifyDataSetChanged whenever the edit mode flips, which
            // refreshes the arrow.
            holder.arrow.visibility = if (isEditMode) View.GONE else View.VISIBLE
            holder.itemView.setBackgroundColor(
                if (file in selectedFiles) Color.parseColor("#E3F2FD") else Color.WHITE
            )
            // 编辑模式下点击切换选中
            holder.itemView.setOnClickListener {
                // Outside edit mode a tap on a row has no effect.
                if (!isEditMode) return@setOnClickListener
                // remove returns false when the file was not selected, so this one line toggles
                // either way.
                if (!selectedFiles.remove(file)) selectedFiles.add(file)
                // Reads the holder's position at click time, because the position captured at bind
                // time can be stale after list changes.
                notifyItemChanged(holder.bindingAdapterPosition)
                updateBottomBar()
            }
        }
    }
}
