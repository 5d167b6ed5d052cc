#!/usr/bin/env python3
"""Stand-in for the bioimpedance device (not the real device): answers the commands
that DetectBio sends, on a pseudo-terminal linked to a name that jssc lists as a
serial port. A line typed on standard input is sent to the program as it is
("S" plays the device's start key). Making the link needs root."""
import argparse
import os
import select
import signal
import sys
import threading
import tty

parser = argparse.ArgumentParser(description=__doc__)
parser.add_argument('--link', default='/dev/ttyUSB9')
parser.add_argument('--serial', default='BT0001')
parser.add_argument('--readings', default='5234:612,5200:600,5250:620',
                    help='R:XC in tenths of an ohm, sent in turn for each S')
parser.add_argument('--sem-eletrodos', action='store_true', help='never send a reading')
parser.add_argument('--firmware-antigo', action='store_true', help="answer sn? without '#'")
parser.add_argument('--bloqueado', action='store_true', help='start locked')
args = parser.parse_args()

readings = [[int(v) for v in pair.split(':')] for pair in args.readings.split(',')]
state = {'locked': args.bloqueado, 'count': 0}
COMMANDS = ('sn?', 'st?', 'snBlq#', 'snDes#')

master, slave = os.openpty()  # slave stays open here, so the master never reads EIO
tty.setraw(slave)


def send(text):
    print('-> %r' % text, flush=True)
    os.write(master, text.encode('latin-1'))


def measure():
    r, xc = readings[state['count'] % len(readings)]
    state['count'] += 1
    send('R=%06dXC=%06d\r\n' % (r, xc))


def answer(buf):
    """Answers the commands at the start of buf and returns an unfinished one."""
    while buf:
        if buf[0] == 'U':
            send('O')
        elif buf[0] == 'S' and not (args.sem_eletrodos or state['locked']):
            threading.Timer(1.0, measure).start()
        elif buf[0] == 'D':
            sys.exit(0)
        elif buf.startswith('sn?'):
            send(args.serial if args.firmware_antigo else 'sn#' + args.serial)
            buf = buf[2:]
        elif buf.startswith('st?'):
            send('st#%d' % state['locked'])
            buf = buf[2:]
        elif buf[:6] in ('snBlq#', 'snDes#'):
            end = buf.find('F', 6)
            if end < 0:
                return buf
            if buf[6:end] == args.serial:
                state['locked'] = buf[2:5] == 'Blq'
                send(buf[2:5])
            buf = buf[end:]
        elif any(command.startswith(buf) for command in COMMANDS):
            return buf
        buf = buf[1:]
    return ''


if os.path.lexists(args.link):
    os.remove(args.link)
os.symlink(os.ttyname(slave), args.link)
for ending in (signal.SIGTERM, signal.SIGHUP):
    signal.signal(ending, lambda *_: sys.exit(0))
print(args.link, flush=True)
inputs, pending = [master, sys.stdin], ''
try:
    while True:
        for source in select.select(inputs, [], [])[0]:
            if source is master:
                data = os.read(master, 1024).decode('latin-1')
                print('<- %r' % data, flush=True)
                pending = answer(pending + data)
            else:
                line = sys.stdin.readline()
                if line:
                    send(line.rstrip('\r\n'))
                else:
                    inputs.remove(sys.stdin)
finally:
    os.remove(args.link)
