#!/usr/bin/env python3
"""Developer tool: compiles (mvn -o compile) and adds each file that reports an error to
build/excluded.txt, again and again until the build compiles. Usage: build/prune.py [build-dir]"""
import os, re, subprocess, sys
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
bd = sys.argv[1] if len(sys.argv) > 1 else os.path.join(root, 'target')
ex = os.environ.get('EXCLUDED') or os.path.join(root, 'build/excluded.txt')
for rnd in range(40):
    r = subprocess.run(['mvn', '-B', '-o', f'-Dbuild.dir={bd}', 'compile'], cwd=root, capture_output=True, text=True)
    out = r.stdout + r.stderr
    open(os.path.join(bd, 'prune-last.log'), 'w').write(out)
    if r.returncode == 0:
        print('compiles after', rnd, 'rounds'); break
    bad = set()
    for m in re.finditer(r'^\[ERROR\] (?:file://)?(/[^:\[]+\.(?:kt|java))', out, re.M):
        p = os.path.realpath(m.group(1))
        if p.startswith(root + '/'):
            bad.add(os.path.relpath(p, root))
    have = {l.split('#')[0].strip() for l in open(ex)}
    new = sorted(b for b in bad if b not in have and not b.startswith('target/'))
    print('round', rnd, 'errors in', len(bad), 'files, newly excluded', len(new), flush=True)
    if not new:
        print(out[-3000:]); sys.exit(1)
    with open(ex, 'a') as f:
        f.writelines(n + '\n' for n in new)
