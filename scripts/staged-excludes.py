#!/usr/bin/env python3
"""Rewrites the compiler <excludes> in pom.xml: the first-commit files that still don't compile.

Needs a build first (`mvn -B -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt`),
then compiles src/main/java (+ generated R, stubs/java) with javac, dropping files with errors until the rest
compiles. Prints what changed. Run from the project root.
"""
import os, re, subprocess, sys

root = os.getcwd()
cp = open('target/cp.txt').read().strip() + ':' + root + '/target/classes'
main = root + '/src/main/java/'
files = []
for sr in ('src/main/java', 'target/generated-sources/r', 'stubs/java'):
    for d, _, fs in os.walk(os.path.join(root, sr)):
        files += [os.path.join(d, f) for f in fs if f.endswith('.java')]
excluded = set()
os.makedirs('target/staged', exist_ok=True)
while True:
    todo = [f for f in files if f not in excluded]
    open('target/staged/files.txt', 'w').write('\n'.join(todo))
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '-d', 'target/staged/out',
                        '-cp', cp, '--release', '17', '@target/staged/files.txt'], capture_output=True, text=True)
    bad = set(re.findall(r'^(/\S+\.java):\d+: error', r.stderr, re.M))
    if not bad:
        break
    if any(not b.startswith(main) for b in bad):
        sys.exit('errors outside src/main/java:\n' + r.stderr[:5000])
    excluded |= bad
new = sorted(f[len(main):] for f in excluded)
pom = open('pom.xml').read()
old = re.findall(r'<exclude>(\S+)</exclude>', pom)
block = ''.join(f'          <exclude>{e}</exclude>\n' for e in new)
pom = re.sub(r'(<excludes>\n)(?:\s*<exclude>\S+</exclude>\n)*(\s*</excludes>)', lambda m: m.group(1) + block + m.group(2), pom)
open('pom.xml', 'w').write(pom)
print(f'{len(old)} -> {len(new)} excluded')
for e in sorted(set(new) - set(old)):
    print('  now excluded:', e)
