package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.lanneza.ar.models.MeaningModel
import net.lanneza.ar.models.SearchedWord

private fun inflateRow(parent: ViewGroup): View =
    LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)

/**
 * A word row: the title, and a detail that a tap shows or hides.
 */
class WordViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val title: TextView = view.findViewById(android.R.id.text1)
    val detailLayout: TextView = view.findViewById(android.R.id.text2)
    var isExpanded = false

    init {
        view.setOnClickListener {
            isExpanded = !isExpanded
            updateExpandState()
        }
    }

    fun bind(row: Pair<String, String>) {
        title.text = row.first
        detailLayout.text = row.second
        isExpanded = false
        updateExpandState()
    }

    fun updateExpandState() {
        detailLayout.visibility = if (isExpanded) View.VISIBLE else View.GONE
    }
}

/** The row type of an ad in a result list. */
class AdViewHolder(view: View) : RecyclerView.ViewHolder(view)

/**
 * Word rows with stable ids, so Result's collapse button can find the expanded one.
 */
open class WordRowAdapter(rows: List<Pair<String, String>> = emptyList()) : RecyclerView.Adapter<WordViewHolder>() {
    var rows: List<Pair<String, String>> = rows
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int) = position.toLong()
    override fun getItemCount() = rows.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = WordViewHolder(inflateRow(parent))
    override fun onBindViewHolder(holder: WordViewHolder, position: Int) = holder.bind(rows[position])
}

/** The offline meanings of a word, each with the word as its detail. */
class MeaningAdapter(meaningModel: MeaningModel) : WordRowAdapter(
    (meaningModel.otherMeanList.orEmpty() + meaningModel.englishMeanList.orEmpty()).map { it to meaningModel.word.orEmpty() }
)

/** The English definition (index 0) and synonyms (index 1); a null one is left out. */
class WordMeaningAdapter(list: List<String?>) : WordRowAdapter(
    list.zip(listOf("Definition", "Synonyms")).mapNotNull { (text, label) -> text?.let { label to it } }
)

/** The online look-up of the word, through the network host. */
class OnlineAdapter(word: String) : WordRowAdapter() {
    init {
        loadInBackground({
            runCatching { JsonHelper().fromJson(httpGet("/lookup?word=" + android.net.Uri.encode(word)), Array<SearchedWord>::class.java) }
                .getOrDefault(emptyArray())
        }) { found -> rows = found.map { it.word to it.meaning } }
    }
}

/** Local entries that begin with the word, other than the word itself. */
class RelatedAdapter(word: String) : WordRowAdapter() {
    init {
        loadInBackground({ englishSuggestions(word) + otherSuggestions(word) }) { found ->
            rows = found.filter { !it.word.equals(word, true) }.map { it.word to it.meaning }
        }
    }
}

/**
 * The panel's suggestions; a tap hands the word to the listener.
 */
class WordListAdapter(
    private val list: List<SearchedWord>,
    private val isFromEnglish: Boolean,
    private val listener: ItemClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface ItemClickListener {
        fun onItemClick(w: String)
    }

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(inflateRow(parent)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = item.word
        holder.itemView.findViewById<TextView>(android.R.id.text2).text = item.meaning
        holder.itemView.textDirection = if (isFromEnglish) View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_RTL
        holder.itemView.setOnClickListener { listener?.onItemClick(item.word) }
    }
}

/**
 * A plain list of meanings; the panel's rows are compact.
 */
class MeaningListAdapter(
    private val list: List<String>,
    private val isFromEnglish: Boolean,
    private val isPanelAdapter: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val text = holder.itemView as TextView
        text.text = list[position]
        text.textDirection = if (isFromEnglish) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
        if (isPanelAdapter) text.minHeight = 0
    }
}
