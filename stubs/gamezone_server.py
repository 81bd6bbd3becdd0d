# Stand-in for GameZone's message server, the other end of LibInterface.InterfaceFifoClnStart:
# binds the abstract local name given as its argument (SOCK_SEQPACKET), prints "ready", accepts
# one client and sends back each message it gets until that client goes.
import socket
import sys

server = socket.socket(socket.AF_UNIX, socket.SOCK_SEQPACKET)
server.bind("\0" + sys.argv[1])
server.listen(1)
print("ready", flush=True)
client, _ = server.accept()
while msg := client.recv(65536):
    client.send(msg)
