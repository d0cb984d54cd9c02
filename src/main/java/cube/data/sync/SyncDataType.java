package cube.data.sync;

/**
 * SyncDataWorker sends only Tcp to SyncMessageTcp; every other value, null included, goes to
 * SyncMessageHttp.
 */
public enum SyncDataType {

    Tcp(),  //TCP方式同步数据
    Http(),   //HTTP方式同步数据


}
