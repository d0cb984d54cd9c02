/*
 * Runs a windowed packet transport over a DatagramConnector. connect opens the connector and
 * starts a timer whose TickTask pushes a send round every 50 ms through the PacketSender, which
 * sessionCreated builds once the session exists. send and resend queue packets on that sender;
 * send first blocks up to five seconds while the sender's estimate is negative, until TickTask
 * wakes it as its resend counter climbs back to 1. messageReceived splits incoming datagrams into
 * receipts and data, and packet-listener callbacks run on one single-thread executor in posting
 * order. disconnect stops the timer, flushes one last round, then closes the connector and the
 * executor.
 */
package cube.core;

import cube.service.sharedesktop.connector.ConnectorService;
import cube.service.sharedesktop.connector.listener.ConnectionListener;
import cube.service.sharedesktop.connector.listener.ConnectorPacketListener;

import genie.core.net.DatagramConnector;
import genie.core.net.Message;
import genie.core.net.MessageHandler;
import genie.core.net.Session;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves both as the public connector service and as its own connector's MessageHandler, so the
 * session callbacks below are what create and drop the sender.
 */
public class ConnectorServiceImpl implements ConnectorService, MessageHandler {

    /**
     * Bandwidth window handed to the PacketSender that each sessionCreated call builds.
     */
    private int windowSize;

    /**
     * Half the window, rounded: 10 gives 5, and 7 gives round(3.5f) = 4. TickTask treats an
     * estimate of at least this magnitude as severe.
     */
    private int halfWindow;

    /**
     * MUST be UDP
     */
    private DatagramConnector connector;

    /**
     * Null until sessionCreated and again after sessionDestroyed; while null, send and resend
     * throw IOException and TickTask skips its rounds.
     */
    private PacketSender sender;

    private Timer tickTimer;
    /**
     * Milliseconds between ticks; the first tick waits twice this, 100 ms.
     */
    private final long tickInterval = 50;

    /**
     * Single thread, so packet-listener callbacks run one at a time, in the order posted, off the
     * network and timer threads.
     */
    private ExecutorService executor;

    private ConnectorPacketListener packetListener;

    private ConnectionListener connectionListener;

    public ConnectorServiceImpl(int windowSize) {
        super();
        this.windowSize = windowSize;
        this.halfWindow = Math.round((windowSize * 0.5f));
    }

    @Override
    public void connect(InetSocketAddress address) {
        // A second connect while a connector exists is ignored. disconnect nulls the field, so a
        // later connect starts a fresh connector, executor and timer.
        if (null != this.connector) {
            return;
        }

        this.executor = Executors.newSingleThreadExecutor();

        this.connector = new DatagramConnector();
        this.connector.setHandler(this);
        this.connector.connect(address);

        // Start tick timer
        if (null == tickTimer) {
            tickTimer = new Timer("ConnectorServiceImpl#TickTimer");
            tickTimer.schedule(new TickTask(), tickInterval * 2, tickInterval);
        }
    }

    @Override
    public void disconnect() {
        // Stop tick timer
        if (null != this.tickTimer) {
            // The timer is cancelled first so no further TickTask round starts during the final
            // flush below.
            this.tickTimer.cancel();
            this.tickTimer.purge();
            this.tickTimer = null;
            Logger2.debug("TickTimer stopped.");
        }

        if (null != this.connector) {
            // Packets queued just before (disconnectRemote's LeavePacket) go out in a last round.
            if (null != this.sender) {
                this.sender.sendRound(0, 1, System.currentTimeMillis(), this.connector);
            }
            this.connector.disconnect();
            this.connector = null;
        }

        if (null != executor) {
            // shutdown lets callbacks already queued finish but starts no new ones.
            executor.shutdown();
        }
    }

    @Override
    public void send(SendPacket packet) throws IOException {
        if (null == this.sender) {
            throw new IOException("Can not find connection");
        }

        // 检查带宽和网络拥堵情况，如果发现有异常，那么等待到 Estimate 有值
        if (this.sender.getEstimate() < 0) {
            try {
                // wait needs the sender's monitor, and TickTask calls notifyAll on this same
                // object.
                synchronized (this.sender) {
                    this.sender.wait(5000);
                }
            } catch (InterruptedException e) {
                // Keep the interrupt status and do not enqueue.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for an estimate");
            }
        }

        this.sender.enqueue(packet);
    }

    @Override
    public void resend(SendPacket packet) throws IOException {
        if (null == this.sender) {
            throw new IOException("Can not find connection");
        }

        // Puts the packet at the head of the sender's queue rather than the tail, and skips the
        // estimate wait that send applies.
        this.sender.requeueFirst(packet);
    }

    @Override
    public void setPacketListener(ConnectorPacketListener listener) {
        this.packetListener = listener;
    }

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void messageReceived(Session session, Message message) {
        byte[] data = message.getPayload();
        // A null type means the payload matched no MessageType2; the else branch then logs its
        // first four bytes.
        MessageType2 type = PacketParser.parseType(data);
        if (null != type) {
            // Verification
            if (type == MessageType2.Verification) {
                VerificationMessage msg = PacketParser.parseVerification(data);
                // Matches the receipt to a packet the sender holds. Only a found packet that
                // addAckWait accepts raises onPacketSent; any other receipt produces no callback.
                SendPacket packet = this.sender.findPacket(msg);

                if (null != packet && this.sender.addAckWait(packet)) {
                    // 回调监听器
                    if (null != this.packetListener) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                packetListener.onPacketSent(ConnectorServiceImpl.this, packet);
                            }
                        });
                    }
                }
            }
            // Data
            else if (type == MessageType2.Data) {
                SendPacket packet = PacketParser.parsePacket(data);

                // 收到数据包后返回回执数据包
                VerificationMessage v = new VerificationMessage(packet.getSeqLow());
                this.sender.enqueueReceived(v);

                if (this.sender.addRetransmit(packet)) {
                    // 回调监听器
                    if (null != this.packetListener) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                packetListener.onPacketReceived(ConnectorServiceImpl.this, packet);
                            }
                        });
                    }
                }
            }
        } else {
            Logger2.warn("Unknown packet type: "
                    + data[0] + " " + data[1] + " " + data[2] + " " + data[3]);
        }
    }

    public void messageSent(Session session, Message message) {
        Logger2.debug("===", "messageSent");
    }

    public void errorOccurred(int errorCode, Session session) {
        Logger2.debug("===", "errorOccurred");
    }

    public void sessionOpened(Session session) {
        // Connection-listener calls here and below run directly on whatever thread the connector
        // calls from, not on the executor.
        Logger2.debug("===", "===连接启动时调用这个方法sessionOpened");
        if (null != this.connectionListener) {
            this.connectionListener.onConnectionOpened(session);
        }
    }

    public void sessionClosed(Session session) {
        Logger2.debug("===", "sessionClosed");
        if (null != this.connectionListener) {
            this.connectionListener.onConnectionClosed(session);
        }
    }

    public void sessionCreated(Session session) {
        Logger2.info("===", "===ConnectorServiceImpl====sessionCreated===");
        // Each new session gets its own PacketSender sized with windowSize; send throws
        // IOException until this has run.
        this.sender = new PacketSender(session);
        this.sender.setBandwidthWindow(this.windowSize);
    }

    public void sessionDestroyed(Session session) {
        Logger2.info("===", "===ConnectorServiceImpl====sessionCreated===");
        // Dropping the sender makes send and resend fail and turns each TickTask round into a
        // no-op.
        this.sender = null;
    }

    public void notifyConnectionFailed(int errorCode, Session session, Message message) {
        if (null != this.connectionListener) {
            connectionListener.onConnectionFailed(errorCode, session);
        }
    }

    /**
     * 定时发送任务
     */
    public class TickTask extends TimerTask {

        /**
         * Starts at 1, which is also its ceiling: Default rounds raise it only while it is below
         * 1, and the clamp below keeps it at -5 or higher.
         */
        private int resendCount = 1;

        private PacketSender.SendState lastState = PacketSender.SendState.Default;

        protected TickTask() {
            super();
        }

        @Override
        public void run() {
            // Reads the shared field once, so sessionDestroyed nulling it mid-round cannot change
            // the sender this round works on.
            final PacketSender sender = ConnectorServiceImpl.this.sender;
            if (null == sender) {
                return;
            }

            PacketSender.SendState state = sender.sendRound(2, resendCount
                    , System.currentTimeMillis(), connector);

            // Only succeed, add the index
            if (state == PacketSender.SendState.Default && resendCount < 1) {
                ++resendCount;

                if (resendCount > 0) {
                    synchronized (sender) {
                        sender.notifyAll();
                    }
                }
            } else if (state == PacketSender.SendState.Estimate) {
                // 估算值变化超过半个窗口时直接降到 -3
                if (Math.abs(sender.getEstimate()) >= halfWindow) {
                    // With halfWindow 5, an estimate of 6 or -6 sets -3 outright, while an
                    // estimate of 3 only lowers the counter by one.
                    resendCount = -3;
                } else {
                    --resendCount;
                }
            } else if (state == PacketSender.SendState.Resend) {
                --resendCount;
                // 从正常状态转入重发时再多减一次
                if (lastState == PacketSender.SendState.Default) {
                    --resendCount;
                }
            }

            // This floor caps how far Estimate and Resend rounds can push the counter, so recovery
            // takes at most six Default rounds.
            if (resendCount < -5) {
                resendCount = -5;
            }

            // onConnectionEstimated fires on a transition into Estimate, not on every Estimate
            // round; lastState also drives the extra Resend decrement above.
            if (state != lastState) {
                if (state == PacketSender.SendState.Estimate && null != connectionListener) {
                    connectionListener.onConnectionEstimated(connector.getSession(), sender.getEstimate());
                }
                lastState = state;
            }

            // A null list means nothing timed out this round. Otherwise each packet is reported
            // through onPacketFailed on the executor, or dropped unreported if no packet listener
            // is set.
            final List<SendPacket> timedOut = sender.drainTimedOut();
            if (null == timedOut) {
                return;
            }

            if (null != packetListener) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (SendPacket packet : timedOut) {
                            packetListener.onPacketFailed(ConnectorServiceImpl.this, packet);
                        }
                    }
                });
            }
        }
    }
}
