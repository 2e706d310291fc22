package com.garmevik.shengkaiclient.teacher.ui.users

private const val MSG_LOAD_USER_TABLE = 0x1000

class UsersFragment : Fragment() {

    /**
     * Built on first use in onViewCreated. Tapping a row hands that UserEntity to the activity's
     * login listener.
     */
    private val adapter by lazy {
        UsersAdapter().apply {
            this.setOnItemClickListener { adapter, view, position ->
                val eb = adapter.getEntity<UserEntity>(position)
                activity?.setOnLoginListener()?.onLogin(eb)
            }
        }
    }

    private val handler: Handler by lazy {
        object : Handler() {
            override fun handleMessage(msg: Message?) {
                msg ?: return

                when (msg.what) {
                    MSG_LOAD_USER_TABLE -> {
                        (msg.obj as? List<*>)?.let { it ->
                            adapter.initEntities(it.filterIsInstance<UserEntity>())
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.title = "视频上传/${activity?.resources?.getString(R.string.user_tab)}"
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        loadUserTable()
    }

    private fun loadUserTable() {
        UsersService.loadUserTables(object : DataLoader<UserEntity> {
            override fun onSuccess(obj: List<UserEntity>) {
                // The list is passed through the handler so the adapter is updated on the
                // handler's thread.
                handler.sendMessage(Message().apply {
                    what = MSG_LOAD_USER_TABLE
                    this.obj = obj
                })
            }

            // A failure leaves the current list unchanged.
            override fun onFailed(error: Throwable?) {
            }
        })
    }
}
