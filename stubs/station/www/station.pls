[playlist]
NumberOfEntries=2
File1={BASE}/stream/main
Title1=Station main stream
Length1=-1
File2={BASE}/stream/backup
Title2=Station backup stream
Length2=-1
Version=2
